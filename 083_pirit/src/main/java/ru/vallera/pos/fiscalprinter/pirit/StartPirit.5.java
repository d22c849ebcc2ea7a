package ru.vallera.pos.fiscalprinter.pirit;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import ru.vallera.pos.currency.CurrencyUtil;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Disc;
import ru.vallera.pos.fiscalprinter.datastruct.documents.DiscType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextSize;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextStyle;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.CRPTProductGroup;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.utils.BytesUtils;
import ru.vallera.utils.CSStringUtils;
import ru.cynelin.edo.ParsedExciseBarcode;
import ru.cynelin.semver.Version;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;

public class StartPirit implements FiscalPrinterPlugin {

	private static final Map<CheckType, Integer> docTypes = new EnumMap<>(CheckType.class);
	/**
	 * Sums are kept in hundredths. 12345 is sent as 123.45.
	 */
	private static final Double PRICE_FACTOR = 100.0D;

	private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
	private PiritInfo piritInfo;
	private PiritConfig piritConfig;

	@Override
	public void printCheck(Check check) throws FiscalPrinterException {
		try {
			IPiritConnector pc = getPiritConnectorSafe();

			openCheckDocument(pc, check);
			putGoods(pc, check);
			pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
			// Check-level discounts are sent as separate commands only without an FN and outside
			// training mode.
			if (!piritInfo.useFN() && !piritInfo.isTrainingMode()) {
				putDiscs(pc, check.getDiscs());
			}
			putPayments(pc, check.getPayments());

			if (check.getDiscountValueTotal() != null && check.getDiscountValueTotal() > 0) {
				putRequisite(pc, new Text(ResBundleFiscalPrinterPirit.getString("PD_DISCOUNT_SUM") + CurrencyUtil.formatSum(check.getDiscountValueTotal()), TextSize.NORMAL, TextStyle.NORMAL));
			}

			// A deferred check always gets the number barcode. Other checks get it only without an
			// FN, outside training, and when the tare is not open.
			if (check.isDefer() || (!piritInfo.useFN() && !piritInfo.isTrainingMode() && !check.isTareOpen())) {
				printDocumentNumberBarcode(pc, check);
			}
			// The annul must come before the document is closed.
			if (check.isAnnul()) {
				annulCheck(pc);
			}
			closeDocument(pc, true, check);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private int getFiscalCheckType(Check check) {
		// An unmapped check type uses the INFLOW code, and that code is cached in the static map
		// under the new type.
		int documentType = docTypes.computeIfAbsent(check.getType(), k -> docTypes.get(CheckType.INFLOW));
		if (getInfo().getFirmware().isDeferSupported()) {
			if (!check.isCopy() && !check.isDefer() && isUsePacketMode()) {
				// Bit 4 (value 16) is set only for originals in packet mode. For example, code 2
				// becomes 18.
				documentType |= 1 << 4;
			}
			if (check.isDefer() && check.isFirstCopy()) {
				// Bit 9 (value 512) marks the first copy of a deferred check.
				documentType |= 1 << 9;
			}
		} else {
			if (!check.isCopy() && isUsePacketMode()) {
				documentType |= 1 << 4;
			}
		}
		return documentType;
	}

	private boolean isUsePacketMode() {
		return piritConfig.isUsePacketMode();
	}

	private void putText(IPiritConnector pc, Text text) throws FiscalPrinterException {
		this.putText(pc, text, this.getMaxCharRow(text.getFontLine().getFont()));
	}

	private void putText(IPiritConnector pc, Text text, int maxCharRow) throws FiscalPrinterException {
		int textProperties = 0;

		if (text.getStyle() == TextStyle.LINE_TEXT) {
			// Bit 7 marks line-style text.
			textProperties = BytesUtils.setBit(textProperties, 7, true);
		}
		textProperties = this.getTextSize(text, textProperties);

		// Only this path swaps the guillemets for plain quotes.
		if (text.getValue().length() <= maxCharRow) {
			OutDataPacket dp = new OutDataPacket()
					.putStringValueAsIs(StringUtils.replaceChars(text.getValue(), "«»", "\"\""))
					.putIntValue(textProperties);
			pc.sendRequest(Command.PRINT_STRING, dp, isUsePacketMode());
			return;
		}

		String totalText = text.getValue();
		while (totalText.length() > 0) {
			if (totalText.length() > maxCharRow) {
				String row = totalText.substring(0, maxCharRow);
				int lastIndex = row.lastIndexOf(' ');

				// If there is no space, or the only space is at index 0, the row is cut hard at
				// maxCharRow characters.
				if (lastIndex > 0 && lastIndex != row.length()) {
					// This overwrites the caller's Text. After a wrapped print it holds only the
					// last printed chunk.
					text.setValue(totalText.substring(0, lastIndex));
					// The cut ends at the last space inside the first maxCharRow characters, and
					// that space is skipped. With maxCharRow 10, "hello big world" prints "hello
					// big", then "world".
					totalText = totalText.substring(text.getValue().length() + 1);
				} else {
					text.setValue(totalText.substring(0, maxCharRow));
					totalText = totalText.substring(maxCharRow);
				}
			} else {
				text.setValue(totalText);
				totalText = "";
			}

			OutDataPacket dp = new OutDataPacket(text.getValue())
					.putIntValue(textProperties);
			pc.sendRequest(Command.PRINT_STRING, dp, isUsePacketMode());
		}
	}

	private void putDiscs(IPiritConnector pc, List<Disc> discs) throws FiscalPrinterException {
		OutDataPacket dp = new OutDataPacket();
		for (Disc disc : discs) {
			dp.clear()
					.putIntValue(disc.getType() == DiscType.PERCENT ? 0 : 1)
					.putStringValue(StringUtils.left(disc.getName(), 38))
					.putDoubleValue((double) disc.getValue() / PRICE_FACTOR);
			pc.sendRequest(Command.ADD_DISCOUNT, dp, isUsePacketMode());
		}
	}

	private void putGoods(IPiritConnector pc, Check check) throws FiscalPrinterException {
		int posNum = 0;
		FiscalPrinterInfo info = getInfo();
		FiscalPrinterFirmware firmware = info.getFirmware();
		for (Goods good : check.getGoods()) {
			OutDataPacket ktnDataPacket = null;
			if (firmware.isMarkedSupported() && !check.isDefer() && (info.isPrintKMCopySupported() || !check.isCopy())) {
				String barcode = good.getExcise();
				if (info.getFirmware().ifPlainMarkedCodeSupport()) {
					if (good.goodIsMarked()) {
						if (info.useFfd12()) {
							if (good.getGoodsType() == GoodsType.FURS && firmware.isFursIn1163()){
								// Furs firmware takes the code with an "@" prefix. It has no
								// partial data and no quantity.
								ktnDataPacket = new OutDataPacket().putStringValue("@" + barcode).putNull().putNull();
							} else {
								// Sale gives 1 and other types 3. Partial data moves this to 2 or
								// 4, or to 5 when the device supports partial transfer but the
								// product group does not.
								int tag_2110 = check.getType().isSale() ? 1 : 3;
								if (good.getPartialMarkCodeData() != null) {
									if (getInfo().isSupportTransferPartialQuantity()
											&& (good.getCrptProductGroup() != null && !good.getCrptProductGroup().isTransferPartialData())) {
										tag_2110 = 5;
									} else {
										tag_2110++;
									}
								}
								OutDataPacket kmDataPacket = new OutDataPacket(15)
										.putStringValueAndMask(barcode)
										.putIntValue(tag_2110)
										.putIntValue(0)
										.putIntValue(good.getTag2106())
										.putIntValue(good.getTag2108());
								pc.sendRequest(Command.MARKED_CODE, kmDataPacket, isUsePacketMode());
							}

						} else {
							ktnDataPacket = new OutDataPacket()
									.putStringValueAndMask(barcode)
									.putStringValue(good.getPartialMarkCodeDataMrk())
									.putStringValue((good.getQuant().longValue() != 1000L) && (StringUtils.length(good.getExcise()) != 14) ?
													BigDecimalConverter.toString(good.getQuant().longValue(), 3) : null);
						}
					}
				} else {
					if (good.goodIsMarked()) {
						ParsedExciseBarcode exciseBarcode = ParsedExciseBarcode.of(barcode);
						if (exciseBarcode != null) {
							String excise = exciseBarcode.formatExciseForVikiPrint(good.getGoodsType(),
									isLicenseOptionActivated(LicenseOptionInfo.TRANSFER_MARKCODE_444D));
							if (excise != null) {
								ktnDataPacket = new OutDataPacket()
										.putStringValueAndMask(excise)
										.putStringValue(good.getPartialMarkCodeDataMrk())
										.putStringValue((good.getQuant().longValue() != 1000L) && (StringUtils.length(good.getExcise()) != 14) ?
												BigDecimalConverter.toString(good.getQuant().longValue(), 3) : null);
							}
						}
					}
				}
			}
			// This changes the Goods itself: autonomic devices get excise products registered as
			// piece products.
			if (good.getGoodsAttribute() == GoodsAttribute.EXCISE_PRODUCT && piritInfo.isAutonomic()) {
				good.setGoodsAttribute(GoodsAttribute.PIECE_PRODUCT);
			}

			Agent agent = good.getPaymentAgent();
			if (agent != null) {
				if (ktnDataPacket == null) {
					// Nulls stand in for the three marking fields (code, partial data, quantity),
					// so the 11 agent fields keep their positions.
					ktnDataPacket = new OutDataPacket()
							.putNull()
							.putNull()
							.putNull();
				}

				// 11 tags
				ktnDataPacket
						.putIntValue(agent.getType().getId())
						.putStringValue(agent.getRequisites().get(OfdRequisite.SUPPLIER_INN))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.SUPPLIER_PHONE)))
						.putStringValue(agent.getName())
						.putStringValue(agent.getRequisites().get(OfdRequisite.OPERATOR_ADDRESS))
						.putStringValue(agent.getRequisites().get(OfdRequisite.OPERATOR_INN))
						.putStringValue(agent.getRequisites().get(OfdRequisite.OPERATOR_NAME))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.OPERATOR_PHONE)))
						.putStringValue(agent.getRequisites().get(OfdRequisite.AGENT_OPERATION))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.AGENT_PHONE)))
						.putStringValue(formatPhone(agent.getRequisites().get(OfdRequisite.OPERATOR_PAY_PHONE)));
			} else if (good.getGoodsType() == GoodsType.FURS && firmware.getVersion().ge(Version.of(665, 4, 21))) {// Требование с 665.4.21
				if (ktnDataPacket == null) {
					ktnDataPacket = new OutDataPacket()
							.putNull()
							.putNull()
							.putNull();
				}

				// 11 tags
				ktnDataPacket
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull()
						.putNull();
			}

			ktnDataPacket = fillIndustryRequisite(info, ktnDataPacket, check, good);

			// Marking, agent and industry data must reach the device before ADD_ITEM for the same
			// position.
			if (ktnDataPacket != null && !ktnDataPacket.isEmpty()) {
				pc.sendRequest(Command.SET_KTN_DATA, ktnDataPacket, isUsePacketMode());
			}

			OutDataPacket dp = new OutDataPacket();
			if (good.getName() == null) {
				dp.putStringValue("-----");
			} else {
				dp.putStringValue(StringUtils.left(CSStringUtils.removeNonPrintableChars(good.getName()), 128));
			}
			dp.putNull();
			if (info.useFfd12()) {
				// When the product group is null it counts as transferring partial data, and the
				// partial data replaces the numeric quantity.
				if (good.getPartialMarkCodeData() != null && Optional.ofNullable(good.getCrptProductGroup()).map(CRPTProductGroup::isTransferPartialData).orElse(true)) {
					dp.putStringValue(good.getPartialMarkCodeData());
				} else {
					dp.putDoubleValue((double) good.getQuant().longValue() / COUNT_FACTOR);
				}
				// New-format firmware takes the price after discount. Old format takes the start
				// price and sends the discount in the fields below.
				dp.putDoubleValue((double) (this.piritInfo.getFirmware().isNewDocumentsFormat() ? good.getEndPricePerUnit() : good.getStartPricePerUnit()).longValue() / PRICE_FACTOR);
			} else if (good.getPartialMarkCodeData() != null || (StringUtils.length(good.getExcise()) > 14 && good.getQuant().longValue() != 1000L)) {
				// The quantity is fixed at 1000 units and the whole position price is sent, so the
				// position total stays right. The fractional quantity goes in the KTN packet
				// instead.
				dp.putDoubleValue(1000d / COUNT_FACTOR);
				dp.putDoubleValue((double) (this.piritInfo.getFirmware().isNewDocumentsFormat() ? good.getEndPositionPrice() : good.getStartPositionPrice()).longValue() / PRICE_FACTOR);
			} else {
				dp.putDoubleValue((double) good.getQuant().longValue() / COUNT_FACTOR);
				dp.putDoubleValue((double) (this.piritInfo.getFirmware().isNewDocumentsFormat() ? good.getEndPricePerUnit() : good.getStartPricePerUnit()).longValue() / PRICE_FACTOR);
			}
			dp.putIntValue(PiritTax.getByTax(good.getTax()).getFiscalId());
			// posNum grows only when numbering is on. Position 7 gives "  7 ".
			dp.putStringValue(cashSettings.isPositionsNumbering() ? String.format("%3d ", ++posNum) : "");
			dp.putIntValue(1); // вывод не печатать
			if(this.piritInfo.getFirmware().isNewDocumentsFormat()) {
				dp.putNull(); // НДС по бирке поля
				if (info.getFirmware().isTransferMeasure()) { // единица измерения
					if (info.useFfd12()) {
						dp.putIntValue(good.getTag2108());
					} else {
						dp.putStringValue(good.getMeasureCode());
					}
				} else {
					dp.putNull();
				}
				dp.putNull(); // Специальный налог
			} else {
				if (good.getSumDiscount() != null && !good.getSumDiscount().equals(0L)) {
					dp.putIntValue(2)// задается абсолютное значение скидки. Default Value: 0.
							.putNull()
							.putDoubleValue((double) good.getSumDiscount().longValue() / PRICE_FACTOR);
				} else {
					dp.putIntValue(0)// 0 -- не вычислять стоимость со скидкой
							.putNull()
							.putDoubleValue(0D);
				}
			}
			dp.putIntValue(check.getSettlementType().getValue());
			dp.putIntValue(good.getGoodsAttribute().getTagValue());

			// country code, custom entry num and excise duty are filled only for checks with a legal entity INN,
			// otherwise 3 null fields are sent
			if (check.getLegalEntityInn() != null) {

				if (good.getOriginCountryCode() != null) {
					dp.putStringValue(StringUtils.left(good.getOriginCountryCode(), 3));
				} else {
					dp.putNull(); // country code
				}
				if (good.getCustomEntryNum() != null) {
					dp.putStringValue(good.getCustomEntryNum());
				} else {
					dp.putNull(); // custom entry num
				}
				if (good.getExciseDuty() != null) {
					dp.putDoubleValue((double) good.getExciseDuty().longValue() / PRICE_FACTOR);
				} else {
					dp.putNull(); // excise duty
				}
			} else {
				dp.putNull(); // country code
				dp.putNull(); // custom entry num
				dp.putNull(); // excise duty
			}
			// The position total is appended last, so the earlier field positions stay the same
			// for firmware without it.
			if (info.getFirmware().isTransferPositionTotal()){
				dp.putDoubleValue((double) good.getEndPositionPrice().longValue() / PRICE_FACTOR);
			}
			pc.sendRequest(Command.ADD_ITEM, dp, isUsePacketMode());
		}
	}

	private OutDataPacket fillIndustryRequisite(FiscalPrinterInfo info, OutDataPacket ktnDataPacket, Check check, Goods good) {
		if (!info.useFfd12() || check.isDefer() || check.isCopy() || !good.goodIsMarked()) {
			return ktnDataPacket;
		}

		// These 14 nulls are 3 marking fields plus 11 agent fields. The four industry fields
		// appended below must land after them.
		if (ktnDataPacket == null) {
			ktnDataPacket = new OutDataPacket()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull()
					.putNull();
		}

		// Only the first matching branch applies, in this priority: simple-mode sale with a
		// 14-character excise code, request id and timestamp, beer, furs.
		if (good.isCanSimpleModeSale() && StringUtils.length(good.getExcise()) == 14) {
			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(SIMPLE_REQUISITE_DATE)
					.putStringValue("477")
					.putStringValue(cashSettings.isNotWriteoffOnSale() ? "mode=horeca" : "crpt=mrk&q=1");
		} else if (ObjectUtils.allNotNull(good.getReqId(), good.getReqTimestamp())) {
			String data = String.format("UUID=%s&Time=%d", good.getReqId(), good.getReqTimestamp());
			if (ObjectUtils.allNotNull(good.getReqInst(), good.getReqVersion())) {
				data += String.format("&Inst=%s&Ver=%s", good.getReqInst(), good.getReqVersion());
			}

			if (ObjectUtils.allNotNull(good.getVeterinaryDocumentType(), good.getVeterinaryDocumentNumber(), good.getVeterinaryDocumentDate())) {
				// Veterinary fields are put in front of the UUID/Time data, and they end with '&'
				// to join it.
				data = String.format("tm=%s&dn=%s&dd=%s&", good.getVeterinaryDocumentType(),
						good.getVeterinaryDocumentNumber(), good.getVeterinaryDocumentDate()) + data;
			}

			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(MARKED_REQUISITE_DATE)
					.putStringValue("1944")
					.putStringValue(data);
		} else if (good.needBeerAttribute()) {
			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(BEER_REQUISITE_DATE)
					.putStringValue("174")
					.putStringValue("crpt=mrk");
		} else if (good.getGoodsType() == GoodsType.FURS) {
			ktnDataPacket
					.putStringValue("030")
					.putDate8Value(FURS_REQUISITE_DATE)
					.putStringValue("787")
					.putStringValue("crpt=mrk");
		}
		return ktnDataPacket;
	}

	private String formatPhone(String phone) {
		// Null passes through. "79001234567" becomes "+79001234567".
		return (phone != null && !phone.startsWith("+")) ? '+' + phone : phone;
	}

	private void putPayments(IPiritConnector pc, List<Payment> payments) throws FiscalPrinterException {
		OutDataPacket dp = new OutDataPacket();
		// With no payments, a single zero payment of type 0 is still sent.
		if (payments.isEmpty()) {
			dp.putIntValue(0)
					.putDoubleValue(0D)
					.putNull();
			pc.sendRequest(Command.ADD_PAYMENT, dp, isUsePacketMode());
			return;
		}

		for (Payment payment : payments) {
			dp.clear()
				.putIntValue(payment.getIndexPayment())
				.putDoubleValue((double) payment.getSum() / PRICE_FACTOR);
			dp.putNull();// идентификатор TaxFree чека
			pc.sendRequest(Command.ADD_PAYMENT, dp, isUsePacketMode());
		}
	}

	@Override
	public void setShopOrganization(String shopOrganization) throws FiscalPrinterException {
		try {
			piritConfig.setShopOrganization(shopOrganization);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void setShopAddress(String shopAddress) throws FiscalPrinterException {
		try {
			piritConfig.setShopAddress(shopAddress);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getCashNumber() throws FiscalPrinterException {
		try {
			return piritConfig.getCashNumber();
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void setCashNumber(long cashNumber) throws FiscalPrinterException {
		try {
			piritConfig.setCashNumber(cashNumber);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void prepareForFirmwareUpdate() throws FiscalPrinterException {
		if (piritConfig == null) {
			return;
		}
		try {
			// The upper bound is exclusive, so values run from 0 to 65534. With no config this
			// method does nothing.
			piritConfig.setUserCell(RandomUtils.nextInt(0, 65535));
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}
}
