/*
 * Reads and writes fiscal printer configuration table fields by sending GET_CONFIGURATION_TABLE
 * and SET_CONFIGURATION_TABLE requests through the connector, with each field addressed by a table
 * number and index taken from PiritConfigParameter. The typed getters and setters all funnel into
 * a few long, string and bit accessors. Bit flags are written by reading the whole field, changing
 * one bit and writing the field back only when that bit differs. PiritInfo supplies the firmware
 * id and time zone check that gate some writes, and the requisite length used to split and center
 * the shop name and address across two consecutive requisite fields. Some setters log and swallow
 * FiscalPrinterException while others propagate it.
 */
package ru.vallera.pos.fiscalprinter.pirit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.LicenseOptionInfo;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.IPiritConnector;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.InDataPacket;
import ru.vallera.pos.fiscalprinter.pirit.connector.packets.OutDataPacket;
import ru.vallera.utils.BytesUtils;

class PiritConfig {

	private static final Logger log = LoggerFactory.getLogger(PiritConfig.class);
	/**
	 * Upper bound applied by setCashNumber; values above it are written as 9999.
	 */
	private static final long MAX_CASH_NUMBER = 9999L;
	/**
	 * Each requisite (organization, address) occupies this many consecutive REQUISITES fields,
	 * starting at the index constants below.
	 */
	private static final int MAX_REQUISITES_COUNT = 2;
	private static final int SHOP_ORGANIZATION_INDEX = 0;
	private static final int SHOP_ADDRESS_INDEX = 2;
	/**
	 * Read once from PiritInfo in the constructor; it is the line width used for splitting,
	 * truncating and centering requisites.
	 */
	private final int maxRequisiteLength;

	private final IPiritConnector pc;
	private final PiritInfo piritInfo;

	/**
	 * Per-option cache filled by isOptionInfoActivated; entries are only ever added, so a bit read
	 * once is reused for this object's lifetime.
	 */
	private final Map<LicenseOptionInfo, Boolean> optionInfoMap = new ConcurrentHashMap<>();

	// Опция, которая отвечает за использование пакетного режима документов
	private boolean usePacketMode = true;

	PiritConfig(IPiritConnector pc, PiritInfo piritInfo) {
		this.pc = pc;
		this.piritInfo = piritInfo;
		maxRequisiteLength = piritInfo.getMaxRequisitesLength();
	}

	/**
	 * Номер дизайна чека записывается в 5 младших бит параметров чека
	 */
	void setDesignNumber(long designNumber) throws FiscalPrinterException {
		log.info("Setting design number to {}", designNumber);
		// Keeps the first three characters of the five-character low-bit string and appends the
		// design number padded to five binary digits, then parses the eight digits as base 2. For
		// example, design 3 gives "00011". leftPad never truncates, so a number above 31 yields
		// more than five digits.
		String result = getReceiptParameters().substring(0, 3) + StringUtils.leftPad(Long.toBinaryString(designNumber), 5, "0");
		setIntValueTableSettings(PiritConfigParameter.RECEIPT_PARAMETERS.getTableNumber(),
				PiritConfigParameter.RECEIPT_PARAMETERS.getIndex(), Long.parseLong(result, 2));
	}

	long getDesignNumber() throws FiscalPrinterException {
		log.debug("Getting design number");
		String receiptParameters = getReceiptParameters();
		// Parses only the five low bits, so the result is always in 0..31; e.g. field 166 is
		// "10100110", whose right five digits "00110" give 6.
		return Long.parseLong(receiptParameters, 2);
	}

	/**
	 * @return 5 младших бит параметров чека в двоичном виде
	 */
	private String getReceiptParameters() throws FiscalPrinterException {
		// Padding to eight digits guarantees at least five characters for StringUtils.right; a
		// field value of 0 becomes "00000".
		return StringUtils.right(StringUtils.leftPad(Long.toBinaryString(getLongValueTableSettings(
								PiritConfigParameter.RECEIPT_PARAMETERS.getTableNumber(),
								PiritConfigParameter.RECEIPT_PARAMETERS.getIndex())), 8, "0"), 5
		);
	}

	void setCashNumber(long cashNumber) throws FiscalPrinterException {
		log.info("Setting cash number to {}", cashNumber);
		// Only the upper bound is clamped; the number is stored in the table as a decimal string.
		setStrValueTableSettings(PiritConfigParameter.CASH_NUMBER, String.valueOf(Math.min(cashNumber, MAX_CASH_NUMBER)));
	}

	long getCashNumber() throws FiscalPrinterException {
		log.debug("Getting cash number");
		// The reader returns "" on an empty or unparsable reply, and parseLong then throws
		// NumberFormatException.
		return Long.parseLong(getStrValueTableSettings(PiritConfigParameter.CASH_NUMBER));
	}

	void setUserCell(int value) throws FiscalPrinterException {
		log.info("Setting user cell value to {}", value);
		setStrValueTableSettings(PiritConfigParameter.USER_CELL, String.valueOf(value));
	}

	void setPrintLogo(boolean value) throws FiscalPrinterException {
		setParameter(PiritConfigParameter.PRINT_LOGO, value);
	}

	void setSendDocumentsWiFi(boolean value) throws FiscalPrinterException {
		setParameter(PiritConfigParameter.DOCUMENTS_WIFI, value);
	}

	boolean getPrintLogo() throws FiscalPrinterException {
		return getBitParameter(PiritConfigParameter.PRINT_LOGO);
	}

	boolean isCashDrawerMoneyControl() throws FiscalPrinterException {
		// The device bit has the opposite sense, so a set bit means money control is off.
		return makeInvertedValue(getBitParameter(PiritConfigParameter.CASH_DRAWER_MONEY_CONTROL));
	}

	void setUseCashDrawerMoneyControl(boolean useCashControl) throws FiscalPrinterException {
		try {
			// Any failure is logged as a warning and not rethrown, despite the throws clause.
			setParameter(PiritConfigParameter.CASH_DRAWER_MONEY_CONTROL, makeInvertedValue(useCashControl));
		} catch (Exception e) {
			log.warn("Can't setUseCashDrawerMoneyControl({}). Exception message is '{}'", useCashControl, e.getMessage());
		}
	}

	void setOpenCashDrawerByCash() throws FiscalPrinterException {
		setParameter(PiritConfigParameter.CASH_DRAWER_OPEN_BY, false);
	}

	void setCheckNumerationByCash(boolean checkNumerationByCash) throws FiscalPrinterException {
		setParameter(PiritConfigParameter.CHECK_NUMERATION_BY_EXTERNAL_APP, checkNumerationByCash);
	}

	public void setViewCash(boolean value) {
		try {
			// Stored inverted: a set bit means the cash is not shown.
			setParameter(PiritConfigParameter.VIEW_CASH, !value);
		} catch (Exception e) {
			log.warn("Can't setViewCash({}). Exception message is '{}'", value, e.getMessage());
		}
	}

	void setRoundTaxesAfterAllPositionsAndDiscounts(boolean value) throws FiscalPrinterException {
		setParameter(PiritConfigParameter.ROUND_TAXES_AFTER_ALL_POSITIONS_AND_DISCOUNTS, value);
	}

	void setAutoWithdrawal(boolean value) throws FiscalPrinterException {
		setParameter(PiritConfigParameter.AUTO_WITHDRAWAL, value);
	}

	void setTakeIntoAccountDocumentsCancelledOnRestart(boolean value) throws FiscalPrinterException {
		// Inverted like the cash drawer control: passing true clears the bit.
		setParameter(PiritConfigParameter.TAKE_INTO_ACCOUNT_DOCUMENTS_CANCELED_ON_RESTART, makeInvertedValue(value));
	}

	void setUseSmallerLineHeightPrintMode(boolean value) throws FiscalPrinterException {
		setParameter(PiritConfigParameter.USE_SMALLER_LINE_HEIGHT_PRINT_MODE, value);
	}

	void setShopAddress(String shopAddress) throws FiscalPrinterException {
		// A null address leaves both address fields untouched; an empty string instead clears
		// them.
		if (shopAddress == null) {
			return;
		}
		log.info("Setting shopAddress: {}", shopAddress);
		String[] array = splitRequisite(shopAddress);
		// Always writes two fields, SHOP_ADDRESS_INDEX and the one after it.
		setRequisites(array, SHOP_ADDRESS_INDEX);
	}

	String getShopAddress() throws FiscalPrinterException {
		log.debug("Getting shopAddress");
		return getRequisite(SHOP_ADDRESS_INDEX);
	}

	void setShopOrganization(String shopOrganization) throws FiscalPrinterException {
		if (shopOrganization == null) {
			return;
		}
		log.info("Setting shopOrganization: {}", shopOrganization);
		String[] array = splitRequisite(shopOrganization);
		setRequisites(array, SHOP_ORGANIZATION_INDEX);
	}

	String getShopOrganization() throws FiscalPrinterException {
		log.debug("Getting shopOrganization");
		return getRequisite(SHOP_ORGANIZATION_INDEX);
	}

	/**
	 * The array needs at least MAX_REQUISITES_COUNT elements; splitRequisite always returns two.
	 * Empty parts are written as "" so a stale second line is cleared, and other parts are padded
	 * to full width by centerRequisite.
	 */
	private void setRequisites(String[] array, int index) throws FiscalPrinterException {
		for (byte i = 0; i < MAX_REQUISITES_COUNT; i++) {
			setStrValueTableSettings(PiritConfigParameter.REQUISITES, index + i,
					StringUtils.isEmpty(array[i]) ? "" : centerRequisite(array[i])
			);
		}
	}

	/**
	 * Reads both fields, trims them, drops empty ones and joins the rest with a space; "  Shop  "
	 * and "" give "Shop".
	 */
	private String getRequisite(int index) throws FiscalPrinterException {
		List<String> result = new ArrayList<>();
		for (byte i = 0; i < MAX_REQUISITES_COUNT; i++) {
			result.add(getStrValueTableSettings(PiritConfigParameter.REQUISITES, index + i));
		}
		return result.stream()
				.map(StringUtils::trim)
				.filter(StringUtils::isNotEmpty)
				.collect(Collectors.joining(" "))
				;
	}

	/**
	 * Returns the text as is with an empty second part when it fits. Otherwise it splits at the
	 * last space in the first maxRequisiteLength characters, or at exactly maxRequisiteLength when
	 * there is none or it sits at position 0. The second part starts one past the split position
	 * and is cut to maxRequisiteLength, so longer text is dropped. With length 10, "Main Street 12
	 * Building" splits at 4 into "Main" and "Street 12 ".
	 */
	private String[] splitRequisite(String requisite) {
		if (requisite.length() <= maxRequisiteLength) {
			return new String[]{requisite, ""};
		}
		int pos = StringUtils.lastIndexOf(requisite.substring(0, maxRequisiteLength), " ");
		if (pos < 1 || pos > maxRequisiteLength) {
			pos = maxRequisiteLength;
		}
		return new String[]{requisite.substring(0, pos),
				StringUtils.substring(requisite, pos + 1, pos + 1 + maxRequisiteLength)
		};
	}

	/**
	 * Same splitting rule as splitRequisite, but both parts come back centered; a blank second
	 * part stays "".
	 */
	Pair<String, String> splitRequisiteCentered(String requisite) {
		if (requisite.length() <= maxRequisiteLength) {
			return Pair.of(centerRequisite(requisite), "");
		}
		int pos = StringUtils.lastIndexOf(requisite.substring(0, maxRequisiteLength), " ");
		if (pos < 1 || pos > maxRequisiteLength) {
			pos = maxRequisiteLength;
		}
		return Pair.of(
			centerRequisite(requisite.substring(0, pos)),
			centerRequisite(StringUtils.substring(requisite, pos + 1, pos + 1 + maxRequisiteLength))
		);
	}

	private String centerRequisite(String text) {
		// StringUtils.center pads spaces on both sides to the line width, e.g. "AB" at width 6
		// becomes "  AB  "; longer text is returned unchanged.
		return StringUtils.isBlank(text) ? "" : StringUtils.center(text, maxRequisiteLength);
	}

	private int getIntValueTableSettings(long tableNumber, long index) throws FiscalPrinterException {
		// intValue keeps only the low 32 bits of the long reply.
		return Long.valueOf(getLongValueTableSettings(tableNumber, index)).intValue();
	}

	public int getIntValueTableSettings(PiritConfigParameter param) throws FiscalPrinterException {
		return (int) getLongValueTableSettings(param.getTableNumber(), param.getIndex());
	}

	private long getLongValueTableSettings(long tableNumber, long index) throws FiscalPrinterException {
		log.debug("Getting table {} index {} value...", tableNumber, index);
		// The request carries the table number as the packet's first value followed by the field
		// index.
		InDataPacket dataPacket = pc.sendRequest(Command.GET_CONFIGURATION_TABLE, new OutDataPacket(tableNumber).putLongValue(Long.valueOf(index)));
		// An empty reply and a failed parse both return 0, so callers cannot tell them apart from
		// a stored zero; connector errors still propagate.
		if (dataPacket.getCountValue() > 0) {
			try {
				long result = dataPacket.getLongValue(0);
				log.debug("Table {} index {} value: {}", tableNumber, index, result);
				return result;
			} catch (Exception e) {
				log.error("Unable to parse value for table {} field {}. Exception is {}", tableNumber, index, e.getMessage());
				return 0L;
			}
		}
		return 0L;
	}

	/**
	 * Despite the name, both index and value are sent as long values after the table number.
	 */
	private void setIntValueTableSettings(long tableNumber, long index, long value) throws FiscalPrinterException {
		log.info("Setting table {} index {}: {}", tableNumber, index, value);
		OutDataPacket dp = new OutDataPacket(tableNumber)
			.putLongValue(index)
			.putLongValue(value)
			;
		pc.sendRequest(Command.SET_CONFIGURATION_TABLE, dp);
	}

	public void setIntValueTableSettings(PiritConfigParameter param, long value) throws FiscalPrinterException {
		setIntValueTableSettings(param.getTableNumber(), param.getIndex(), value);
	}

	private String getStrValueTableSettings(long tableNumber, long index) throws FiscalPrinterException {
		log.debug("Getting table {} index {} value...", tableNumber, index);
		OutDataPacket dp = new OutDataPacket(tableNumber).putLongValue(index);
		InDataPacket indp = pc.sendRequest(Command.GET_CONFIGURATION_TABLE, dp);
		// An empty reply or a parse failure yields "", never null.
		if (indp.getCountValue() > 0) {
			try {
				String result = indp.getStringValue(0);
				log.debug("Table {} index {} value: {}", tableNumber, index, result);
				return result;
			} catch (Exception e) {
				log.error("Unable to parse value for table {} index {}. Exception is {}", tableNumber, index, e.getMessage());
				return "";
			}
		}
		return "";
	}

	/**
	 * Lets REQUISITES be read at an explicit index instead of the parameter's own index.
	 */
	private String getStrValueTableSettings(PiritConfigParameter param, long index) throws FiscalPrinterException {
		return getStrValueTableSettings(param.getTableNumber(), index);
	}

	public String getStrValueTableSettings(PiritConfigParameter param) throws FiscalPrinterException {
		return getStrValueTableSettings(param, param.getIndex());
	}

	private void setStrValueTableSettings(int tableNumber, int index, String value) throws FiscalPrinterException {
		log.info("Setting table {} index {}: {}", tableNumber, index, value);
		// Unlike the long writer, the index is sent as an int value before the string.
		OutDataPacket dp = new OutDataPacket(tableNumber).putIntValue(index).putStringValue(value);
		pc.sendRequest(Command.SET_CONFIGURATION_TABLE, dp);
	}

	private void setStrValueTableSettings(PiritConfigParameter param, int index, String value) throws FiscalPrinterException {
		setStrValueTableSettings(param.getTableNumber(), index, value);
	}

	public void setStrValueTableSettings(PiritConfigParameter param, String value) throws FiscalPrinterException {
		setStrValueTableSettings(param.getTableNumber(), param.getIndex(), value);
	}

	public boolean getBitParameter(PiritConfigParameter param) throws FiscalPrinterException {
		// Tests bit getBitNum of the field read as an int; a failed parse reads as 0, so the bit
		// reports false.
		boolean result = BytesUtils.hasBit(getIntValueTableSettings(param.getTableNumber(), param.getIndex()), param.getBitNum());
		log.debug("Getting parameter {}, value is {}", param.name(), result);
		return result;
	}

	/**
	 * Read-modify-write: the other bits of the shared field are preserved, and no write is sent
	 * when the bit already has the requested value. The read and the write are separate requests.
	 */
	public void setParameter(PiritConfigParameter param, boolean value) throws FiscalPrinterException {
		int fieldValue = getIntValueTableSettings(param.getTableNumber(), param.getIndex());
		boolean actualValue = BytesUtils.hasBit(fieldValue, param.getBitNum());
		log.debug("Checking parameter {} expected value is {}, actual value is {}", param.name(), value, actualValue);
		if (actualValue != value) {
			log.info("Setting parameter {} to {}", param.name(), value);
			fieldValue = BytesUtils.setBit(fieldValue, param.getBitNum(), value);
			setIntValueTableSettings(param.getTableNumber(), param.getIndex(), fieldValue);
		}
	}

	private boolean makeInvertedValue(boolean value) {
		return !value;
	}

	void setPrintDeferResults(boolean value) {
		setParameter(PiritConfigParameter.PRINT_DEFER_RESULTS, value);
	}

	void setPrintIncrementalResults(boolean printResults) {
		try {
			setParameter(PiritConfigParameter.PRINT_INCREMENTAL_RESULTS, printResults);
			// The separate refund and sale flags are written only for firmware id 614 and above.
			// If the first write fails, both are skipped and the error is logged.
			if (piritInfo.getFirmware().getId() >= 614) {
				setParameter(PiritConfigParameter.PRINT_INCREMENTAL_RESULTS_REFUND, printResults);
				setParameter(PiritConfigParameter.PRINT_INCREMENTAL_RESULTS_SALE, printResults);
			}
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setFontSubstitution(long newValue) {
		// Firmware below 600 is left untouched.
		if (piritInfo.getFirmware().getId() < 600) {
			return;
		}
		PiritConfigParameter fontSubstitution = PiritConfigParameter.FONT_SUBSTITUTION;
		try {
			long currentValue = getLongValueTableSettings(fontSubstitution.getTableNumber(), fontSubstitution.getIndex());
			// Compares against the raw argument but writes it clamped to 0..3, e.g. 5 against a
			// stored 3 rewrites 3.
			if (currentValue != newValue) {
				setIntValueTableSettings(fontSubstitution.getTableNumber(), fontSubstitution.getIndex(), Math.max(0L, Math.min(newValue, 3L)));
			}
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setAutoPrintControlTape(boolean print) {
		// Firmware below 600 is left untouched.
		if (piritInfo.getFirmware().getId() < 600) {
			return;
		}
		try {
			setParameter(PiritConfigParameter.AUTO_PRINT_CONTROL_TAPE, print);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setOfdPrintQRCode(boolean value) {
		try {
			setParameter(PiritConfigParameter.PRINT_OFD_QR_CODE, value);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setKktIp(String ip) {
		try {
			setStrValueTableSettings(PiritConfigParameter.KKT_IP, ip);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setKktMask(String mask) {
		try {
			setStrValueTableSettings(PiritConfigParameter.KKT_MASK, mask);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setKktGateway(String gateway) {
		try {
			setStrValueTableSettings(PiritConfigParameter.KKT_GATEWAY, gateway);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}


	void setTimers(int timerFN, int timerC) {
		try {
			// Each timer is read and written only when it differs. A failure on the first timer
			// skips the second, and the error is logged as a warning.
			int nowValue = getIntValueTableSettings(PiritConfigParameter.TIMER_FN);
			if (nowValue != timerFN) {
				setIntValueTableSettings(PiritConfigParameter.TIMER_FN, timerFN);
			}
			nowValue = getIntValueTableSettings(PiritConfigParameter.TIMER_C);
			if (nowValue != timerC) {
				setIntValueTableSettings(PiritConfigParameter.TIMER_C, timerC);
			}
		} catch (FiscalPrinterException e) {
			log.warn("Can't set setTimers({}, {}). {}.Message is '{}'", timerFN, timerC, e.getClass().getSimpleName(), e.getMessage());
		}
	}

	void setKktDns(String dns) {
		// Stays null only when the read throws, so a failed read also leads to a write attempt.
		String currentDns = null;
		try {
			currentDns = getStrValueTableSettings(PiritConfigParameter.KKT_DNS);
		} catch (Exception e) {
			log.error("", e);
		}
		if (currentDns == null || currentDns.equals("0.0.0.0")) {
			try {
				setStrValueTableSettings(PiritConfigParameter.KKT_DNS, dns);
			} catch (FiscalPrinterException e) {
				log.error("", e);
			}
		}
	}

	String getOfdName() throws FiscalPrinterException {
		return getStrValueTableSettings(PiritConfigParameter.OFD_NAME);
	}

	String getOfdInn() throws FiscalPrinterException {
		return getStrValueTableSettings(PiritConfigParameter.OFD_INN);
	}

	String getOfdHost() throws FiscalPrinterException {
		return getStrValueTableSettings(PiritConfigParameter.OFD_HOST);
	}
	
	String getOfdUrl() throws FiscalPrinterException {
		return getStrValueTableSettings(PiritConfigParameter.FNS_URL);
	}

	void setOfdHost(String host) throws FiscalPrinterException {
		setStrValueTableSettings(PiritConfigParameter.OFD_HOST, host);
	}

	int getOfdPort() throws FiscalPrinterException {
		return getIntValueTableSettings(PiritConfigParameter.OFD_PORT);
	}

	boolean isOptionInfoActivated(LicenseOptionInfo optionInfo) throws FiscalPrinterException {
		try {
			if (!optionInfoMap.containsKey(optionInfo)) {
				// The bits are read from table 88, index 0, and the option's own bit is tested.
				// The check and the put are not atomic, so concurrent first calls may both read
				// the device and store the same result.
				optionInfoMap.put(optionInfo, BytesUtils.hasBit(getIntValueTableSettings(88L, 0L), optionInfo.getBit()));
			}
			return optionInfoMap.get(optionInfo);
		} catch (Exception e) {
			return false;
		}
	}

	void setOfdPort(long port) throws FiscalPrinterException {
		setIntValueTableSettings(PiritConfigParameter.OFD_PORT, port);
	}

	void setOfdInn(String inn) {
		try {
			setStrValueTableSettings(PiritConfigParameter.OFD_INN, inn);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setOfdName(String name) {
		try {
			setStrValueTableSettings(PiritConfigParameter.OFD_NAME, name);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setPaymentPlace(String place) {
		try {
			setStrValueTableSettings(PiritConfigParameter.PAYMENT_PLACE, place);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setOfdSenderEmail(String email) {
		try {
			setStrValueTableSettings(PiritConfigParameter.SENDER_EMAIL, email);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setOfdFnsURL(String url) {
		try {
			setStrValueTableSettings(PiritConfigParameter.FNS_URL, url);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setOfdAutomatNumber(String automatNumber) {
		try {
			setStrValueTableSettings(PiritConfigParameter.OFD_AUTOMAT_NUMBER, automatNumber);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setOfdQRCodeTemplate(String template) {
		try {
			setStrValueTableSettings(PiritConfigParameter.OFD_QR_CODE_TEMPLATE, template);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	List<String> getNetworkSettings() {
		log.debug("Getting network settings");
		try {
			// Fixed order: IP, mask, gateway, DNS; callers index into it.
			List<String> result = new ArrayList<>();
			result.add(getStrValueTableSettings(PiritConfigParameter.KKT_IP));
			result.add(getStrValueTableSettings(PiritConfigParameter.KKT_MASK));
			result.add(getStrValueTableSettings(PiritConfigParameter.KKT_GATEWAY));
			result.add(getStrValueTableSettings(PiritConfigParameter.KKT_DNS));
			return result;
		} catch (FiscalPrinterException e) {
			log.error("Error on getting network settings", e);
			// Any failure discards values already read and returns an empty list.
			return Collections.emptyList();
		}
	}

	void setPrintPurchaseOnZReport(boolean printPurchases) {
		try {
			setParameter(PiritConfigParameter.PRINT_PURCHASES_ON_REPORT, printPurchases);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	void setNotPrintDocumentsOnCheckRibbon(boolean value) {
		try {
			setParameter(PiritConfigParameter.NOT_PRINT_ON_CHECK_RIBBON, value);
		} catch (FiscalPrinterException e) {
			log.error("", e);
		}
	}

	String getPaymentPlace() {
		try {
			return getStrValueTableSettings(PiritConfigParameter.PAYMENT_PLACE);
		} catch (Exception e) {
			// Null signals an error, while an empty reply gives "".
			return null;
		}
	}

	void resetOFDDestination() {
		try {
			// Sends the all-zero address as a string packet; failures are only logged as a
			// warning.
			pc.sendRequest(Command.SET_RESOLVED_OFD_IP, new OutDataPacket("0.0.0.0"));
		} catch (Exception e) {
			log.warn("Reset OFD destination {}", e.getMessage());
		}

	}

	/**
	 * Используем ЧЛ узкой ширины
	 */
	void setUseNarrowPaper(boolean useNarrowPaper) {
		try {
		// Errors of any type are logged and swallowed.
		setParameter(PiritConfigParameter.USE_NARROW_PAPER, useNarrowPaper);
		} catch (Exception e) {
			log.error("", e);
		}
	}

	/**
	 * Используем ЧЛ узкой ширины
	 */
	boolean isUseNarrowPaper() {
		try {
			return getBitParameter(PiritConfigParameter.USE_NARROW_PAPER);
		} catch (Exception e) {
			log.error("", e);
			// A failed read reports narrow paper as off.
			return false;
		}
	}

	public void setUsePacketMode(boolean usePacketMode) {
		// Only stored here; nothing in this class reads it besides isUsePacketMode. It defaults to
		// true.
		this.usePacketMode = usePacketMode;
	}

	public boolean isUsePacketMode() {
		return usePacketMode;
	}
	
	public void setTimeZone(int timeZone) {
		// Nothing is written unless PiritInfo reports time zone support. Otherwise the value is
		// written only when it differs from the stored one, and errors are logged.
		if (piritInfo.isTimeZoneCompatible()) {
			try {
				if (getIntValueTableSettings(PiritConfigParameter.TIME_ZONE_NUMBER) != timeZone) {
					setIntValueTableSettings(PiritConfigParameter.TIME_ZONE_NUMBER,timeZone);
				}
			} catch (FiscalPrinterException e) {
				log.error("", e);
			}
		}
	}
}
