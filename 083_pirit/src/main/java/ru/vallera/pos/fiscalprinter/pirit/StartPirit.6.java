package ru.vallera.pos.fiscalprinter.pirit;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashErrorType;
import ru.vallera.pos.fiscalprinter.DocumentSection;
import ru.vallera.pos.fiscalprinter.FiscalPrinterPlugin;
import ru.vallera.pos.fiscalprinter.Report;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BarCodeType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FiscalDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.FullCheckCopy;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Image;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Row;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextPosition;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextSize;
import ru.vallera.pos.fiscalprinter.datastruct.documents.TextStyle;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.utils.BytesUtils;
import ru.cynelin.utils.barcodes.BarcodeUtils;

public class StartPirit implements FiscalPrinterPlugin {

	private static final Logger log = LoggerFactory.getLogger(StartPirit.class);

	private static final Double PRICE_FACTOR = 100.0;

	private PiritInfo piritInfo;

	private String port = "COM1";
	private PiritAgent pa;
	private PiritConfig piritConfig;

	private void putRequisite(IPiritConnector pc, Text text) throws FiscalPrinterException {

		int textProperties = 0;

		// Bit 7 marks the requisite as line text. Size bits are added by getTextSize.
		if (text.getStyle() == TextStyle.LINE_TEXT) {
			textProperties = BytesUtils.setBit(textProperties, 7, true);
		}

		textProperties = this.getTextSize(text, textProperties);

		final int MAX_CHAR_ROW = this.getMaxCharRow(text.getFontLine().getFont());

		// Longer text is sent as several PRINT_REQUISITE requests of at most MAX_CHAR_ROW
		// characters. For example, 100 characters with a 40-character row give 40, 40 and 20. The
		// Text passed in is left holding the last chunk.
		if (text.getValue().length() <= MAX_CHAR_ROW) {
			OutDataPacket dp = new OutDataPacket(0).putIntValue(textProperties).putStringValue(text.getValue());
			pc.sendRequest(Command.PRINT_REQUISITE, dp, isUsePacketMode());
		} else {
			String totalText = text.getValue();
			while (totalText.length() > 0) {
				if (totalText.length() > MAX_CHAR_ROW) {
					text.setValue(totalText.substring(0, MAX_CHAR_ROW));
					totalText = totalText.substring(MAX_CHAR_ROW);
				} else {
					text.setValue(totalText);
					totalText = "";
				}
				OutDataPacket dp = new OutDataPacket(0).putIntValue(textProperties).putStringValue(text.getValue());
				pc.sendRequest(Command.PRINT_REQUISITE, dp, isUsePacketMode());
			}
		}
	}

	private int getTextSize(Text text, int textProperties) {
		switch (text.getSize()) {
		case EXTRA_SMALL:
			textProperties = BytesUtils.setBit(textProperties, 1, true);
			break;
		case SMALL:
			textProperties = BytesUtils.setBit(textProperties, 0, true);
			break;
		// DOUBLE is the union of the DOUBLE_HEIGHT bit 4 and the DOUBLE_WIDTH bit 5. NORMAL and
		// unknown sizes leave the bits unchanged.
		case DOUBLE:
			textProperties = BytesUtils.setBit(textProperties, 4, true);
			textProperties = BytesUtils.setBit(textProperties, 5, true);
			break;
		case DOUBLE_HEIGHT:
			textProperties = BytesUtils.setBit(textProperties, 4, true);
			break;
		case DOUBLE_WIDTH:
			textProperties = BytesUtils.setBit(textProperties, 5, true);
			break;
		default:
			break;
		}
		return textProperties;
	}

	private void putBarCode(IPiritConnector pc, BarCode barcode) throws FiscalPrinterException {
		// The label is centred to the full row width and printed only for QR codes, above, below
		// or on both sides as TextPosition asks.
		Text label = new Text(StringUtils.center(barcode.getBarcodeLabel(), getMaxCharRow()), TextSize.NORMAL,
				TextStyle.NORMAL);

		if (barcode.getType() == BarCodeType.QR && (barcode.getTextPosition() == TextPosition.TOP_AND_BOTTOM_TEXT
				|| barcode.getTextPosition() == TextPosition.TOP_TEXT))
			putText(pc, label);

		String truncateBarcode = tailorBarcodeValueToMaxLength(barcode);
		// When the value is longer than the device accepts, it is printed as a 250x250 QR image
		// instead, so the full value is kept. This also happens for non-QR barcode types.
		if (truncateBarcode.length() < barcode.getValue().length())
			putImage(new Image(BarcodeUtils.generateQrCode(barcode.getValue(), 250, 250)));
		else {
			OutDataPacket dp = new OutDataPacket(barcode.getTextPosition().getPacketData())
					.putLongValue(barcode.getWidth()).putLongValue(barcode.getHeight())
					.putLongValue(barcode.getType().getPacketData()).putStringValue(truncateBarcode);
			pc.sendRequest(Command.PRINT_BARCODE, dp, isUsePacketMode());
		}

		if (barcode.getType() == BarCodeType.QR && (barcode.getTextPosition() == TextPosition.TOP_AND_BOTTOM_TEXT
				|| barcode.getTextPosition() == TextPosition.BOTTOM_TEXT))
			putText(pc, label);
	}

	private void validateCashOutMoney(Money money) throws FiscalPrinterException {
		// Money values and getCashAmount are both in hundredths. The limit is enforced only when
		// cash drawer control is enabled in the config.
		if (money.getValue() > getCashAmount() && piritConfig.isCashDrawerMoneyControl()) {
			throw new FiscalPrinterException(ResBundleFiscalPrinterPirit.getString("ERROR_SUM_GREATER_CASH_AMOUNT"),
					CashErrorType.FISCAL_ERROR);
		}
	}

	@Override
	public void printServiceDocument(SimpleServiceDocument serviceDocument) throws FiscalPrinterException {
		printServiceDocument(getPiritConnectorSafe(), serviceDocument);
	}

	private void printServiceDocument(IPiritConnector pc, SimpleServiceDocument serviceDocument)
			throws FiscalPrinterException {
		try {
			// Any document left open is closed or annulled first, so OPEN_DOCUMENT starts from a
			// clean state.
			closeOrAnnulDocument(pc);
			OutDataPacket dp = new OutDataPacket(0x11).putIntValue(1)
					.putStringValue(pa.getCashierName(serviceDocument.getCashier()));
			pc.sendRequest(Command.OPEN_DOCUMENT, dp);
			for (Row row : serviceDocument.getRows()) {
				if (row instanceof Text) {
					Text text = (Text) row;
					this.putText(pc, text, this.getMaxCharRow(text.getFont()));
				} else if (row instanceof BarCode) {
					this.putBarCode(pc, (BarCode) row);
					// The empty text adds a blank line after each barcode.
					this.putText(pc, new Text(""));
				} else if (row instanceof Image) {
					this.putImage((Image) row);
				}
			}
			closeDocument(pc, true);
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public void printXReport(Report report) throws FiscalPrinterException {
		printXReport(getPiritConnectorSafe(), report);
	}

	private void printXReport(IPiritConnector pc, Report report) throws FiscalPrinterException {
		try {
			pc.sendRequest(Command.PRINT_X_REPORT, new OutDataPacket(pa.getCashierName(report.getCashier())));
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		// Blank or whitespace input gives null, which replaces the "COM1" default.
		this.port = StringUtils.trimToNull(port);
	}

	@Override
	public long getCountCashIn() throws FiscalPrinterException {
		return getCountCashIn(getPiritConnectorSafe());
	}

	private long getCountCashIn(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// Counters 0x05, 0x06 and 0x03 of the same GET_COUNTERS reply are cash-in, cash-out
			// and annulment counts.
			long result = pc.sendRequest(Command.GET_COUNTERS, new OutDataPacket(0x07)).getLongValue(0x05);
			log.info("CashIn = {}", result);
			return result;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getCountCashOut() throws FiscalPrinterException {
		return getCountCashOut(getPiritConnectorSafe());
	}

	private long getCountCashOut(IPiritConnector pc) throws FiscalPrinterException {
		try {
			long result = pc.sendRequest(Command.GET_COUNTERS, new OutDataPacket(0x07)).getLongValue(0x06);
			log.info("CashOut = {}", result);
			return result;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	public long getCountAnnul() throws FiscalPrinterException {
		return getCountAnnul(getPiritConnectorSafe());
	}

	private long getCountAnnul(IPiritConnector pc) throws FiscalPrinterException {
		try {
			long result = pc.sendRequest(Command.GET_COUNTERS, new OutDataPacket(0x07)).getLongValue(0x03);
			log.info("CountAnnul = {}", result);
			return result;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public long getSPND() throws FiscalPrinterException {
		return getLastDocNum();
	}

	@Override
	public long getCashAmount() throws FiscalPrinterException {
		return getCashAmount(getPiritConnectorSafe());
	}

	private long getCashAmount(IPiritConnector pc) throws FiscalPrinterException {
		try {
			// The device reports cash as a decimal in whole units. It is scaled by 100 and
			// rounded, so 123.45 becomes 12345. Rounding keeps 123.45 * 100 = 12344.999... from
			// losing a unit.
			return Math.round(pc.sendRequest(Command.GET_INFO, new OutDataPacket(0x07)).getDoubleValue(0x01)
					* PRICE_FACTOR);
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	@Override
	public StatusFP getStatus() throws FiscalPrinterException {
		return getStatus(getPiritConnectorSafe());
	}

	/**
	 * Builds the status in three stages, and each stage overwrites intStatus: fiscal-memory flags
	 * from field 0, shift flags from field 1, then printer flags. The returned intStatus is
	 * therefore the flags of the last stage reached.
	 */
	private StatusFP getStatus(IPiritConnector pc) throws FiscalPrinterException {
		log.info("getStatus");
		try {
			// Флаги статуса ФП
			InDataPacket indp = pc.sendStatusRequest();
			StatusFP status = new StatusFP();
			status.setIntStatus(indp.getIntValue(0));
			status.setDocumentStatus(indp.getIntValue(2));
			// Значимые ошибки ФП
			if (BytesUtils.hasBit(status.getIntStatus(), 0))
				// 0 - невалидная контрольная сумма NVR
				status.addDescription(ResBundleFiscalPrinterPirit.getString("INVALID_CHECKSUM_NVR"));
			if (BytesUtils.hasBit(status.getIntStatus(), 1))
				// 1 - неверная контрольная сумма конфигурации
				status.addDescription(ResBundleFiscalPrinterPirit.getString("INCORRECT_CHECKSUM_CONFIGURATION"));
			if (BytesUtils.hasBit(status.getIntStatus(), 2) && !piritInfo.useFN() && !piritInfo.isTrainingMode()) {
				// 2 - ошибка интерфейса ФП
				// проверка на ошибку интерфейса ФП имеет смысл только пока
				// работаем напрямую с ЭКЛЗ
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_INTERFACE_FP"));
			}
			if (BytesUtils.hasBit(status.getIntStatus(), 3))
				// 3 - неверная контрольная сумма фискальной памяти
				status.addDescription(ResBundleFiscalPrinterPirit.getString("INVALID_CHECKSUM_FISCAL_MEMORY"));
			if (BytesUtils.hasBit(status.getIntStatus(), 4))
				// 4 - ошибка записи во фискальную память
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_WRITING_TO_FISCAL_MEMORY"));
			if (BytesUtils.hasBit(status.getIntStatus(), 5))
				// 5 - фискальный модуль не авторизован
				status.addDescription(ResBundleFiscalPrinterPirit.getString("FISCAL_MODULE_NOT_AUTHORIZED"));
			if (BytesUtils.hasBit(status.getIntStatus(), 6))
				// 6 - неисправность ЭКЛЗ
				status.addDescription(ResBundleFiscalPrinterPirit.getString("FAILURE_EKLZ"));
			if (BytesUtils.hasBit(status.getIntStatus(), 7))
				// 7 - расхождение между фискальной памятью
				// и ЭКЛЗ
				status.addDescription(ResBundleFiscalPrinterPirit.getString("DISCREPANCY_BETWEEN_FP_AND_EKLZ"));
			checkStatusOfEklzAndFiscalMemory(status, indp);
			// Any fiscal-memory or EKLZ error ends the check as FATAL before shift or printer
			// flags are read.
			if (!status.getDescriptions().isEmpty()) {
				status.setStatus(StatusFP.Status.FATAL);
				return status;
			}

			// Проверка смены и информации о документе
			int currentFlagStatus = indp.getIntValue(1);
			status.setIntStatus(currentFlagStatus);
			if (BytesUtils.hasBit(currentFlagStatus, 3)) {
				// Более 24х часов истекло с открытия смены
				status.addDescription(ResBundleFiscalPrinterPirit.getString("WARN_CURRENT_SHIFT_MORE_24_H"));
			}
			// Bit 8 discards the descriptions gathered so far: the shift is force-closed only if
			// one is open, and the status is rebuilt from a fresh query.
			if (BytesUtils.hasBit(currentFlagStatus, 8)) {
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_CLOSING_SHIFTS"));
				if (isShiftOpen()) {
					pc.sendRequest(Command.FORCE_CLOSE_SHIFT);
				}
				return getStatus(pc);
			} else if (!status.getDescriptions().isEmpty()) {
				status.setStatus(StatusFP.Status.SHIFT_IS_OVER);
				return status;
			}

			// Флаги принтера
			status.setIntStatus(pc.sendRequest(Command.GET_PRINTER_STATUS).getIntValue(0));
			if (BytesUtils.hasBit(status.getIntStatus(), 0)) {
				// 0 - не готов
				status.addDescription(ResBundleFiscalPrinterPirit.getString("WARN_PRINTER_NOT_READY"));
			}
			if (BytesUtils.hasBit(status.getIntStatus(), 2)) {
				// 2 - Открыта крышка
				status.addDescription(ResBundleFiscalPrinterPirit.getString("OPEN_PRINTER_COVER"));
				status.setStatus(StatusFP.Status.OPEN_COVER);
			}
			// Checked after the cover bit, so END_PAPER overrides OPEN_COVER when both are set.
			if (BytesUtils.hasBit(status.getIntStatus(), 1)) {
				// 1 - отсутствует чековая лента
				status.addDescription(ResBundleFiscalPrinterPirit.getString("WARN_END_OF_PAPER"));
				status.setStatus(StatusFP.Status.END_PAPER);
			}
			// Cutter and link errors add a description without changing the status value.
			if (BytesUtils.hasBit(status.getIntStatus(), 3)) {
				// 3 - неисправность отрезчика
				status.addDescription(ResBundleFiscalPrinterPirit.getString("ERROR_CUTTER_PRINTER"));
			}
			if (BytesUtils.hasBit(status.getIntStatus(), 7)) {
				// 7 - нет связи с принтером
				status.addDescription(ResBundleFiscalPrinterPirit.getString("NO_COMMUNICATION_WITH_PRINTER"));
			}

			return status;
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printSomeCheckByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Check check)
			throws FiscalPrinterException {
		// && binds tighter than ||, so a deferred check goes to the copy path unless it is the
		// first copy, the device is in fiscal mode and the firmware supports deferral. Tare,
		// second-copy and FullCheckCopy checks always print as copies.
		if (check.isTareOpen() || check.isSecondCopy()
				|| check.isDefer() && !(check.isFirstCopy() && getInfo().isFiscalMode()
						&& getInfo().getFirmware().isDeferSupported())
				|| check instanceof FullCheckCopy) {
			printCopyCheckByTemplate(pc, sectionList, check);
		} else {
			printCheckByTemplate(pc, sectionList, check);
		}
	}

	private void printBankReportByTemplate(IPiritConnector pc, List<DocumentSection> sectionList,
			FiscalDocument document) throws FiscalPrinterException {
		try {
			openServiceDocument(pc, document);
			for (DocumentSection section : sectionList) {
				// Only "slip" sections are printed. Every other section is ignored.
				if (section.getName().equals("slip")) {
					printLinesList(pc, section.getContent());
				}
			}
			closeDocument(pc, true);
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printServiceByTemplate(IPiritConnector pc, List<DocumentSection> sectionList,
			FiscalDocument document) throws FiscalPrinterException {
		try {
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				// The document state follows section order: "header" opens, "cut" closes, "footer"
				// is skipped, and anything else is printed wherever the list places it.
				if (sectionName.equals("header")) {
					openServiceDocument(pc, document);
				} else if (sectionName.equals("cut")) {
					closeDocument(pc, true);
				} else if (!sectionName.equals("footer")) {
					printLinesList(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		}
	}

	private void printMoneyByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Money money)
			throws FiscalPrinterException {
		try {
			// The config flag is switched on only for the duration of this document, and the
			// finally block restores it even when printing fails.
			if (money.notPrintDocument()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(true);
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				if (sectionName.equals("header")) {
					openMoneyDocument(pc, money);
				} else if (sectionName.equals("fiscal")) {
					fiscalMoneyDocument(pc, money);
					// The money document is closed right after its fiscal section, so sections
					// listed later are printed after the close.
					closeDocument(pc, false);
				} else if (!sectionName.equals("footer") && !sectionName.equals("cut")) {
					printLinesListInDoc(pc, section.getContent());
				}
			}
		} catch (FiscalPrinterException fpe) {// Пробрасываем наверх
			throw fpe;
		} catch (Exception e) {
			throw new FiscalPrinterException(e);
		} finally {
			if (money.notPrintDocument()) {
				piritConfig.setNotPrintDocumentsOnCheckRibbon(false);
			}
		}
	}

	private void printReportCopyByTemplate(IPiritConnector pc, List<DocumentSection> sectionList, Report report)
			throws FiscalPrinterException {
		try {
			if (report.isXReport()) {
				// Only Z-report copies are supported. This exception, like any other including
				// FiscalPrinterException, is rewrapped below with its message.
				throw new UnsupportedOperationException("X-report's copy doesn't support");
			}
			for (DocumentSection section : sectionList) {
				String sectionName = section.getName();
				switch (sectionName) {
				case "header":
					openServiceDocument(pc, report);
					printLinesList(pc, section.getContent());
					break;
				case "fiscal":
					closeDocument(pc, true);
					break;
				// Footer and logo sections of a report copy are not printed.
				case "footer":
				case "logo":
					break;
				default:
					printLinesList(pc, section.getContent());
					break;
				}
			}
		} catch (Exception e) {
			throw new FiscalPrinterException(e.getMessage(), e);
		}
	}
}
