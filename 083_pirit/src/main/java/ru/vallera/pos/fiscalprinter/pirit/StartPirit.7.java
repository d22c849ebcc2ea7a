package ru.vallera.pos.fiscalprinter.pirit;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;
import ru.vallera.pos.fiscalprinter.OISMStatus;
import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.ValidateInOISMMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Goods;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.models.AbstractStartPirit;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.ExternalPurchasesSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.CSStringUtils;
import ru.cynelin.utils.time.DateConverters;

public class StartPirit implements FiscalPrinterPlugin {
	private final static Logger log = LoggerFactory.getLogger(StartPirit.class);

	private static final Double PRICE_FACTOR = 100.0;
	private final CashSettings cashSettings = SettingsManager.getSettings(CashSettings.class);
	private final ExternalPurchasesSettings extPurchaseSettings = SettingsManager.getSettings(ExternalPurchasesSettings.class);
	private final BankSettings bankSettings = SettingsManager.getSettings(BankSettings.class);

	private AbstractStartPirit pirit;
	private PiritInfo piritInfo;
	private PiritAgent pa;
	private PiritConfig piritConfig;

	private void printCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			// Deferred checks and copies skip the registration availability check.
			if (!check.isDefer() && !check.isCopy()) {
				check.checkRegistrationAvailable(getInfo());
			}
			if (check.notPrintCheck()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("qrcode")) {
					for (FontLine line : section.getContent()) {
						printQRCode(pc, line.getContent());
					}
				} else if (sectionName.equals("header")) {
					openCheckDocument(pc, check);
				} else if (sectionName.equals("position") || sectionName.equals("positionSectionWithGoodSets")) {
					if (piritInfo.useFN() || piritInfo.isTrainingMode()) {
						putGoods(pc, check);
						// A subtotal is requested right after the goods are registered, before
						// payments.
						pc.sendRequest(Command.SUBTOTAL, new OutDataPacket(), isUsePacketMode());
					} else {
						printLinesList(pc, section.getContent(), !check.isCopy());
					}
				} else if (sectionName.equals("payment")) {
					if (piritInfo.useFN() || piritInfo.isTrainingMode()) {
						printLinesList(pc, section.getContent(), !check.isCopy());
					} else {
						// Check sums are kept in hundredths, so 12345 is sent as 123.45.
						fiscalizeSum(pc, check.getCheckSumEnd() / 100.0);
					}
					putPayments(pc, check.getPayments());
				} else if (sectionName.equals("fiscal")) {
					// && binds tighter than ||. This reads as isDefer() || (!useFN() &&
					// !isTareOpen()), so a deferred check always gets the barcode.
					if (check.isDefer() || !piritInfo.useFN() && !check.isTareOpen()) {
						printDocumentNumberBarcode(pc, check);
						if (check.isDefer()) {
							List<FontLine> comment = Stream.concat(
									Stream.of(new FontLine("Комментарий к заказу:", Font.NORMAL)),
									CSStringUtils.wordWrap(check.getComment(), getMaxCharRow(Font.SMALL), CSStringUtils.TextAlign.LEFT)
											.stream()
											.map(s -> new FontLine(s, Font.SMALL))
							)
									.collect(Collectors.toList());
							printLinesList(pc, comment, !check.isCopy());
						}
					}
					closeDocument(pc, true, check);
				} else if (sectionName.equals("slip")) {
					// With no slip copies configured, the slip is dropped from original checks but
					// still printed on copies.
					if (!check.isCopy() && bankSettings.getSlipCount() <= 0) {
						continue;
					}
					printLinesList(pc, section.getContent(), !check.isCopy());
				} else if (sectionName.equals("discount")) {
					// The discount section prints the check's own discount text sized to the
					// normal font, not the template content.
					printLinesList(pc, check.getDiscountContent(getMaxCharRow(Font.NORMAL)), !check.isCopy());
				} else if (!sectionName.equals("total") && !sectionName.equals("footer")
						&& !sectionName.equals("cut")) {
					printLinesList(pc, section.getContent(), !check.isCopy());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			// This reset sits in finally so that a failed print never leaves later documents
			// suppressed from the check ribbon. The slip block below also runs when the check
			// failed.
			if (check.notPrintCheck()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
			// слип печатаем отдельным сервисным документом
			if (check.notPrintCheckIgnore() && bankSettings.getSlipCount() > 0) {
				// Only the first slip section with content is printed, as its own service
				// document, after the check is closed.
				List<FontLine> slip = sectionList.stream()
						.filter(s -> s.getName().equalsIgnoreCase("slip") && !s.getContent().isEmpty())
						.findFirst()
						.map(DocumentSection::getContent)
						.orElse(Collections.emptyList());
				if (!slip.isEmpty()) {
					openServiceDocument(pc, check);
					printLinesList(pc, slip);
					closeDocument(pc, true);
				}
			}
		}
	}

	private void printCopyCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			if (check.notPrintCheck()) {
				// A copy that must not be printed yields only the slip, and only for the second
				// copy when more than one slip copy is configured.
				if (check.isSecondCopy() && bankSettings.getSlipCount() > 1) {
					List<FontLine> slip = sectionList.stream()
							.filter(s -> s.getName().equalsIgnoreCase("slip") && !s.getContent().isEmpty())
							.findFirst()
							.map(DocumentSection::getContent)
							.orElse(Collections.emptyList());
					if (!slip.isEmpty()) {
						openServiceDocument(pc, check);
						printLinesList(pc, slip);
						closeDocument(pc, true);
					}
				}
				return;
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("qrcode")) {
					for (FontLine line : section.getContent()) {
						printQRCode(pc, line.getContent());
					}
				} else if (sectionName.equals("header")) {
					openServiceDocument(pc, check);
					printLinesList(pc, section.getContent());
				} else if (sectionName.equals("fiscal")) {
					// Unlike the original check, training mode also suppresses the barcode here
					// unless the check is deferred.
					if (check.isDefer() || !(piritInfo.useFN() || piritInfo.isTrainingMode() || check.isTareOpen())) {
						printDocumentNumberBarcode(pc, check);
						if (check.isDefer()) {
							List<FontLine> comment = Stream.concat(
									Stream.of(new FontLine("Комментарий к заказу:", Font.NORMAL)),
									CSStringUtils.wordWrap(check.getComment(), getMaxCharRow(Font.SMALL), CSStringUtils.TextAlign.LEFT)
											.stream()
											.map(s -> new FontLine(s, Font.SMALL)))
									.collect(Collectors.toList());
							printLinesList(pc, comment, !check.isCopy() && !check.isDefer());
						}
					}
					closeDocument(pc, true);
				} else if (!sectionName.equals("footer") && !sectionName.equals("cut")) {
					printLinesList(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printAnnulCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check) throws FiscalPrinterException {
		try {
			// External purchases are kept off the ribbon unless the settings ask to print them.
			// The flag is restored in finally.
			if (check.isExternal() && !extPurchaseSettings.isPrintPurchases()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}

			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("qrcode")) {
					for (FontLine line : section.getContent()) {
						printQRCode(pc, line.getContent());
					}
				} else if (sectionName.equals("header")) {
					openCheckDocument(pc, check);
				} else if (sectionName.equals("position")) {
					printLinesListInDoc(pc, section.getContent());
				} else if (sectionName.equals("payment")) {
					fiscalizeSum(pc, check.getCheckSumEnd() / 100.0);
					putPayments(pc, check.getPayments());
				} else if (sectionName.equals("fiscal")) {
					// In an annulled check the fiscal section cancels the open document instead of
					// closing it.
					annulCheck(pc);
				} else if (!sectionName.equals("total") && !sectionName.equals("footer")
						&& !sectionName.equals("cut")) {
					printLinesListInDoc(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			if (check.isExternal() && !extPurchaseSettings.isPrintPurchases()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}

		}
	}

	private void printQRCode(IPiritConnector pc, String barcodeContent) throws FiscalPrinterException {
		BarCode barcode = new BarCode(barcodeContent);
		barcode.setType(BarCodeType.QR);
		// Longer payloads get a smaller module so the code still fits. Over 100 characters gives
		// width 5, otherwise 6. A null payload counts as length 0.
		barcode.setWidth(StringUtils.length(barcodeContent) > 100 ? 5L : 6L);
		barcode.setHeight(255L);
		putBarCode(pc, barcode);
	}

	private void annulCheck(IPiritConnector pc) throws FiscalPrinterException {
		pc.sendRequest(Command.CANCEL_DOCUMENT);
	}

	private void fiscalMoneyDocument(IPiritConnector pc, Money money) throws FiscalPrinterException {
		// 5000 in hundredths is sent as 50.0.
		OutDataPacket dp = new OutDataPacket("RUB").putDoubleValue(money.getValue() / PRICE_FACTOR);
		pc.sendRequest(Command.ADD_MONEY_IN_OUT, dp, isUsePacketMode());
	}

	@Override
	public void print(List<FontLine> stringList, FiscalDocument document) throws FiscalPrinterException {
		IPiritConnector pc = getPiritConnectorSafe();
		try {
			if (document instanceof Check) {
				// Copies are printed as plain strings outside a fiscal document.
				if (document instanceof FullCheckCopy || ((Check) document).isCopy()) {
					printLinesList(pc, stringList);
				} else {
					printLinesListInDoc(pc, stringList);
				}
			} else if (document instanceof Money) {
				printLinesListInDoc(pc, stringList);
			} else if (document instanceof Report) {
				printLinesList(pc, stringList);
			}
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void openServiceDocument(IPiritConnector pc, FiscalDocument document) throws FiscalPrinterException {
		try {
			closeOrAnnulDocument(pc);
			int mode = 1;
			if (isUsePacketMode()) {
				// Bit 0x10 is added for packet mode. Mode 1 becomes 0x11 (17).
				mode |= 0x10;
			}
			OutDataPacket dp = new OutDataPacket(mode)
					.putIntValue(1)
					.putStringValue(pa.getCashierName(document.getCashier()));
			pc.sendRequest(Command.OPEN_DOCUMENT, dp);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void openCheckDocument(IPiritConnector pc, Check check) throws FiscalPrinterException {
		closeOrAnnulDocument(pc);
		// Marked codes are revalidated after the previous document is dealt with and before the
		// new check is opened.
		revalidateMarkCodes(check);

		if (check.isCorrection()) {
			pc.sendRequest(Command.PRINT_CORRECTION, new OutDataPacket()
					.putStringValue(pa.getCashierName(check.getCashier()))
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(0)
					.putIntValue(getCorrectionType(check))
					.putDateValue(check.getCorrectionDate())
					.putStringValue(check.getCorrectionNumber()));
			if (check.getCorrectionAddRequisite() != null) {
				pc.sendRequest(Command.PRINT_OFD_REQUISITE,
						new OutDataPacket(OfdRequisite.ADD_BSO_REQUISITE.getTag())
								.putIntValue(Font.DEFAULT.getAttribute())
								.putStringValue("ФД корр. документа: ")
								.putStringValue(check.getCorrectionAddRequisite())
						, true);
			}
		} else {
			OutDataPacket dp = new OutDataPacket(getFiscalCheckType(check))
					.putIntValue(1)
					.putStringValue(pa.getCashierName(check.getCashier()))
					.putLongValue(check.getCheckNumber());

			// For a copy, the cash number and the original date and time follow the check number,
			// in this order.
			if (check.isCopy()) {
				// для копии передаём номер кассы
				dp.putLongValue(check.getCashNumber());
				// и дату и время чека
				dp.putDateAndTimeValues(DateConverters.toLocalDateTime(check.getDate()));

				if (getCurrentPiritInfo().isFullCopyAllowed()) {
					// номер ФД; если его нет, передаём пустое значение
					Long fd = check.getFiscalDocumentNumber();
					// When full copies are allowed, the FD slot is always sent, even if empty, so
					// the fields after it keep their positions.
					if (fd == null) {
						dp.putNull();
					} else {
						dp.putLongValue(fd);
					}
				}

			}
			// система налогообложения
			if ((piritInfo.useFN() || piritInfo.isTrainingMode())
					&& !check.isDefer()) {
				dp.putIntValue(check.getTaxMode().getNumber());
			}

			pc.sendRequest(check.isCopy() ? Command.OPEN_CHECK_COPY : Command.OPEN_DOCUMENT, dp);
		}
	}

	private void revalidateMarkCodes(Check check) {
		FiscalPrinterInfo info = getInfo();

		if (check != null && info.useFfd12()) {
			OISMStatus status = getOISMStatus();
			List<Goods> markedGoods = check.getMarkedGoods(info.getFirmware().isFursIn1163());
			// Revalidation runs only when the printer holds fewer saved results than the check has
			// marked goods. It clears all stored codes and resubmits every marked good, not just
			// the missing ones. A null status skips it.
			if (status != null && status.getSavedResultsCount() < markedGoods.size()) {
				log.warn("Purchase have marked positions which must revalidate in FP");
				clearMarkCodes();
				for (Goods good : markedGoods) {
					// Tag 2003 is sent as 1 for sales and 3 for every other check type.
					int tag_2003 = check.getType().isSale()
							? 1
							: 3;
					int partialContent = good.getPartialContent();
					// Validation and accept failures are logged and swallowed, so one bad code
					// stops neither the remaining goods nor the opening of the check.
					try {
						String validateResult = validateMarkCode(good.getExcise(), tag_2003,
								good.getQuant(),
								partialContent,
								StringUtils.length(good.getExcise()) == 14
										? ValidateInOISMMode.NOT_CHECK
										: ValidateInOISMMode.STANDARD_CHECK,
								good.getTag2108()
						);
						log.debug("Result of validateMarkCode('{}', {}, {}, {}, false) is «{}»",
								good.getExcise(), tag_2003, good.getQuant(), partialContent, validateResult);
					} catch (Exception e) {
						log.warn("Result of validateMarkCode('{}', {}, {}, {}, false) is «{}»",
								good.getExcise(), tag_2003, good.getQuant(), partialContent, e.getMessage());
					}
					try {
						acceptMarkCode();
					} catch (Exception e) {
						log.warn("Error on call acceptMarkCode(): {}", e.getMessage());
					}
				}
			}
		}
	}

	private void openMoneyDocument(IPiritConnector pc, Money money) throws FiscalPrinterException {
		closeOrAnnulDocument(pc);
		OutDataPacket dp = new OutDataPacket();
		int mode;
		if (money.getOperationType() == InventoryOperationType.CASH_IN) {
			mode = 4;
		} else {
			// Cash-out is validated before anything is sent. Cash-in skips validation.
			validateCashOutMoney(money);
			mode = 5;
		}
		// Cash-in 4 becomes 0x14 and cash-out 5 becomes 0x15 in packet mode.
		if (isUsePacketMode()) {
			mode |= 0x10;
		}

		dp.putIntValue(mode);
		dp.putIntValue(1)
				.putStringValue(pa.getCashierName(money.getCashier()))
				.putLongValue(money.getCheckNumber());
		if (piritInfo.useFN() || piritInfo.isTrainingMode()) {
			dp.putIntValue(cashSettings.getDefaultTaxMode().getNumber());
		}
		pc.sendRequest(Command.OPEN_DOCUMENT, dp);
	}

	private void printLinesList(IPiritConnector pc, List<FontLine> stringList) throws FiscalPrinterException {
		printLinesList(pc, stringList, false);
	}

	private void printLinesListInDoc(IPiritConnector pc, List<FontLine> stringList) throws FiscalPrinterException {
		printLinesList(pc, stringList, true);
	}

	private void printLinesList(IPiritConnector pc, List<FontLine> stringList, boolean isFiscal) throws FiscalPrinterException {
		for (FontLine str : stringList) {
			// Null lines are skipped. A line that parses as a barcode is printed as a barcode
			// instead of text.
			if (str != null) {
				BarCode barcode = BarCode.parseBarcode(str.getContent());
				if (barcode != null) {
					putBarCode(pc, barcode);
				} else {
					printLine(pc, str, isFiscal);
				}
			}
		}
	}

	private void printLine(IPiritConnector pc, FontLine line, boolean isFiscal) throws FiscalPrinterException {
		int maxPrintCommandLength = piritInfo.getModel().getCapabilities().getMaxPrintCommandLength();
		// Lines are cut to the model's command limit before trailing spaces are stripped. With a
		// limit of 44, a 50-character line keeps its first 44 characters.
		String content = line.getContent().length() > maxPrintCommandLength ? line.getContent().substring(0, maxPrintCommandLength) : line.getContent();
		content = StringUtils.stripEnd(content, " ");

		OutDataPacket dp = new OutDataPacket();
		Command cmd;
		// The two commands take their fields in different orders. The requisite command takes a
		// leading 0, then font, then text. The string command takes text, then font.
		if (isFiscal) {
			cmd = Command.PRINT_REQUISITE;
			dp.putIntValue(0);
			dp.putIntValue(getFontAttribute(line.getFont()));
			dp.putStringValue(content);
		} else {
			cmd = Command.PRINT_STRING;
			dp.putStringValue(content);
			dp.putIntValue(getFontAttribute(line.getFont()));
		}
		pc.sendRequest(cmd, dp, isUsePacketMode());
	}

	@Override
	public void printLastZReport() throws FiscalPrinterException {
		try {
			getPiritConnectorSafe().sendRequest(Command.PRINT_LAST_Z_REPORT);
		} catch (FiscalPrinterException fpe) {
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void printCurrentFNReport(Cashier cashier) throws FiscalPrinterException {
		pirit.printCurrentFNReport(cashier);
	}

	@Override
	public void printFNDocument(long docNumber) throws FiscalPrinterException {
		pirit.printFNDocument(docNumber);
	}
}
