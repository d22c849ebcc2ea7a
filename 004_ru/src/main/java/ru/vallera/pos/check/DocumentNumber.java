/*
 * Packs and unpacks receipt identifiers: a cash register number, shift number, document number and
 * date, or fiscal data read from a receipt QR code. detectDocumentNumberType first classifies the
 * raw string by its shape. parseDocumentNumber then decodes it by that type: through QRCodeParser,
 * as plain decimal parts, or as base36 halves that splitLong unpacks into bit fields. getBarcode
 * runs the reverse path through joinLong and base36, so both sides must use the same field order
 * and widths. Dates travel as a day number within the decade, resolved back against a reference
 * date.
 */
package ru.vallera.pos.check;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.currency.CurrencyUtil;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class DocumentNumber {

	private static final Logger log = LoggerFactory.getLogger(DocumentNumber.class);

	/**
	 * Field limits are powers of two whose bit widths come from getPowerOfTwo: 2048 gives 11 bits,
	 * 256 gives 8 and 4096 gives 12, 31 bits in all. These fit six base36 digits, since 36^6 is
	 * about 2.18 billion; the shift's 8192 gives 13 bits, inside 36^3 = 46656.
	 */
	private static final long DOCUMENT_NUMBER_MAX_VALUE_SHORT_START = 2048;
	private static final long SHIFT_NUMBER_MAX_VALUE = 8192;
	private static final long CASH_NUMBER_MAX_VALUE_SHORT_START = 256;

	private static final long DATE_MAX_VALUE = 4096;
	private static final String DOT = ".";
	/**
	 * String.split takes a regular expression, so the dot is escaped; an unescaped dot would match
	 * every character and leave no parts.
	 */
	private static final String DOT_REGEXP = "\\.";

	private Long cashNumber;
	private Long shiftNumber;
	private Long documentNumber;
	private LocalDate documentDate;
	private Long sum;
	private String fnNumber;
	private String fp;
	private Long fdNumber;
	private String qrCode;
	/**
	 * Stays NULL for objects built by the numeric constructors, which sends
	 * getDocumentNumberDescription to the readable label.
	 */
	private DocumentNumberType documentNumberType = DocumentNumberType.NULL;
	private LocalDateTime documentDateTime;

	public static boolean isValidDocumentBarcode(String barcode) {
		return detectDocumentNumberType(barcode).isBarcode();
	}

	/** парсит переданную строку и возвращает объект, содержащий данные документа
	 * @throws Exception если передана невалидная строка*/
	public static DocumentNumber parseDocumentNumber(String rawDocumentNumber) {
		// The current date is the reference used to choose the decade of a base36-encoded day;
		// errors such as non-digit parts propagate as exceptions.
		return parseDocumentNumber(rawDocumentNumber, Now.localDate());
	}

	/** парсит переданную строку и возвращает объект, содержащий данные документа или null, если строка невалидна */
	public static DocumentNumber parseValidDocumentNumber(String rawDocumentNumber) {
		// Any exception is logged and turned into null, so callers get null both for malformed
		// strings and for types parseDocumentNumber rejects.
		try {
			return parseDocumentNumber(rawDocumentNumber);
		} catch (Exception e) {
			log.warn("Error on parse document barcode {}", rawDocumentNumber, e);
			return null;
		}
	}

	// разбор строки относительно заданной текущей даты
	static DocumentNumber parseDocumentNumber(String barcode, LocalDate currentDate) {
		DocumentNumberType numberType = detectDocumentNumberType(barcode);
		DocumentNumber result = new DocumentNumber();
		result.setDocumentNumberType(numberType);
		switch (result.getDocumentNumberType()) {
			case BARCODE_BASE36_6_POINT_3:
				String[] partsOfNumber = barcode.split(DOT_REGEXP);
				long firstPart = base36ToLong(partsOfNumber[0]);
				long secondPart = base36ToLong(partsOfNumber[1]);
				// Fields are read from the low bits up in the order date, cash number, document
				// number; getBarcode must pack them in the same order.
				Long[] firstPartValues = splitLong(firstPart, DATE_MAX_VALUE, CASH_NUMBER_MAX_VALUE_SHORT_START,
						DOCUMENT_NUMBER_MAX_VALUE_SHORT_START);
				Long[] secondPartValues = splitLong(secondPart, SHIFT_NUMBER_MAX_VALUE);
				// A zero day field comes back as null, which is how getBarcode encodes a missing
				// date, so no date is set.
				if (firstPartValues[0] != null) {
					result.documentDate = convertDayOfDecadeToDate(firstPartValues[0].intValue(), currentDate);
				}
				result.cashNumber = firstPartValues[1];
				result.documentNumber = firstPartValues[2];
				result.shiftNumber = secondPartValues[0];
				break;
			case NUMBER_SHIFT_AND_DOCUMENT:
				partsOfNumber = barcode.split(DOT_REGEXP);
				result.shiftNumber = Long.valueOf(partsOfNumber[0]);
				result.documentNumber = Long.valueOf(partsOfNumber[1]);
				break;
			case NUMBER_DOCUMENT_ONLY:
				result.documentNumber = Long.valueOf(barcode);
				break;
			case QR_CODE:
				QRCodeParser qr = QRCodeParser.parse(barcode);
				if (qr.isValid()) {
					result.qrCode = qr.getBarcode();
					result.documentDate = qr.getTime().toLocalDate();
					result.documentDateTime = qr.getTime();
					// The QR sum is scaled to hundredths; longValue drops any fraction left beyond
					// that, e.g. 123.456 becomes 12345.
					result.sum = BigDecimal.valueOf(qr.getSum().doubleValue()).multiply(BigDecimal.valueOf(100)).longValue();
					result.fnNumber = qr.getFnNumber();
					result.fdNumber = qr.getFdNumber();
					result.fp = qr.getFp();
				} else {
					return null;
				}
				break;
			// INVALID, UNKNOWN, FD and NULL all end here, so the result is null rather than an
			// object of that type.
			default:
				return null;
		}
		return result;
	}

	private static DocumentNumberType detectDocumentNumberType(String rawDocumentNumber) {
		if (StringUtils.isBlank(rawDocumentNumber)) {
			return DocumentNumberType.INVALID;
		}
		try {
			//QR код:
			QRCodeParser qr = QRCodeParser.parse(rawDocumentNumber);
			if (qr.isValid()) {
				return DocumentNumberType.QR_CODE;
			}

			String[] partsOfNumber = rawDocumentNumber.split(DOT_REGEXP);
			// The exact six-dot-three shape wins over the decimal case, so an all-digit string
			// like 123456.789 is still decoded as base36.
			if (rawDocumentNumber.length() == 10 && partsOfNumber.length == 2 && partsOfNumber[0].length() == 6
					&& partsOfNumber[1].length() == 3) {
				return DocumentNumberType.BARCODE_BASE36_6_POINT_3;
			} else if (partsOfNumber.length == 2 && partsOfNumber[0].length() <= 4 && partsOfNumber[1].length() <= 4) {
				return DocumentNumberType.NUMBER_SHIFT_AND_DOCUMENT;
			} else if (rawDocumentNumber.length() <= 4) {
				return DocumentNumberType.NUMBER_DOCUMENT_ONLY;
			}
		} catch (Exception e) {
			return DocumentNumberType.INVALID;
		}
		// Strings that match none of the shapes, such as a single part longer than four characters
		// like 12345, are UNKNOWN.
		return DocumentNumberType.UNKNOWN;
	}

	private DocumentNumber() {
	}

	public DocumentNumber(String shiftNumber, String documentNumber) {
		// Blank strings give null fields; any other text goes to Long.parseLong and throws on
		// non-digits.
		this.shiftNumber = StringUtils.isNotBlank(shiftNumber) ? Long.parseLong(shiftNumber) : null;
		this.documentNumber = StringUtils.isNotBlank(documentNumber) ? Long.parseLong(documentNumber) : null;
		this.documentNumberType = DocumentNumberType.NUMBER_SHIFT_AND_DOCUMENT;
	}

	/**
	 * Only the fiscal document number is set, so the description then shows just that number.
	 */
	public static DocumentNumber fd(Long fdNumber) {
		DocumentNumber number = new DocumentNumber();
		number.fdNumber = fdNumber;
		number.documentNumberType = DocumentNumberType.FD;
		return number;
	}

	public DocumentNumber(int cashNumber, int shiftNumber, int documentNumber, LocalDate documentDate) {
		this.cashNumber = (long) cashNumber;
		this.shiftNumber = (long) shiftNumber;
		this.documentNumber = (long) documentNumber;
		this.documentDate = documentDate;
	}

	public DocumentNumber(long cashNumber, long shiftNumber, long documentNumber, LocalDate documentDate) {
		this.cashNumber = cashNumber;
		this.shiftNumber = shiftNumber;
		this.documentNumber = documentNumber;
		this.documentDate = documentDate;
	}

	/**
	 * Builds a decimal label of cash (3 digits), shift (4), date and document (4) joined by dots;
	 * leftPad only pads, so wider numbers keep all their digits, null numbers print as zeros and a
	 * null date as 000000.
	 */
	public String getReadableBarcodeLabel() {
		return (longToBase10(cashNumber, 3) + DOT + longToBase10(shiftNumber, 4) + DOT + getDateAsString(documentDate) + DOT
				+ longToBase10(documentNumber, 4)).toUpperCase();
	}

	public String getDocumentNumberDescription() {
		switch (getDocumentNumberType()) {
			case NUMBER_SHIFT_AND_DOCUMENT:
				return String.format("Смена №%s\nЧек №%s", longToStr(shiftNumber), longToStr(documentNumber));
			case NUMBER_DOCUMENT_ONLY:
				return String.format("Чек №%s", longToStr(documentNumber));
			case QR_CODE:
				// documentDateTime and sum are set only by QR parsing, which is the only path that
				// yields QR_CODE.
				return String.format("ФД №%s\u00a0\u00a0\u00a0\u00a0ФП %s\nВремя чека: %s\nСумма чека: %s\nФН №%s", fdNumber, fp,
						documentDateTime.format(Pattern.DDMMYYYY_HHmm_dots_colon.formatter()),
						CurrencyUtil.convertMoneyToText(sum).replace('.', ','), fnNumber);
			case FD:
				return String.format("ФД №%s", fdNumber);
		}
		// BARCODE_BASE36_6_POINT_3 and the invalid or NULL types fall through to the readable
		// label.
		return getReadableBarcodeLabel();
	}

	public String getBarcode() {
		// Example: date null, cash 1, document 1 gives 0 + (1 << 12) + (1 << 20) = 1052672, which
		// is mk8w in base36 and pads to 00MK8W; shift 5 adds .005. Out-of-range numbers are
		// clamped by joinLong, not rejected.
		Long firstPart = joinLong(new Long[] { documentDate == null ? 0L : convertDateToDayOfDecade(documentDate), DATE_MAX_VALUE },
				new Long[] { cashNumber, CASH_NUMBER_MAX_VALUE_SHORT_START },
				new Long[] { documentNumber, DOCUMENT_NUMBER_MAX_VALUE_SHORT_START });
		Long secondPart = joinLong(new Long[] { shiftNumber, SHIFT_NUMBER_MAX_VALUE });

		return (longToBase36(firstPart, 6) + DOT + longToBase36(secondPart, 3)).toUpperCase();
	}

	public Long getCashNumber() {
		return cashNumber;
	}

	public Long getShiftNumber() {
		return shiftNumber;
	}

	public Long getDocumentNumber() {
		return documentNumber;
	}

	public LocalDate getDocumentDate() {
		return documentDate;
	}

	public DocumentNumberType getDocumentNumberType() {
		return documentNumberType;
	}

	private void setDocumentNumberType(DocumentNumberType documentNumberType) {
		this.documentNumberType = documentNumberType;
	}

	@Override
	public String toString() {
		return "DocumentNumber [" + "documentNumberType=" + documentNumberType
				+ (cashNumber != null ? ", cashNumber=" + cashNumber : "")
				+ (documentNumber != null ? ", documentNumber=" + documentNumber : "")
				+ (documentDate != null ? ", documentDate=" + documentDate : "")
				+ (StringUtils.isNotBlank(qrCode) ? ", qrCode=" + qrCode : "")
				+ (StringUtils.isNotBlank(fnNumber) ? ", fnNumber=" + fnNumber : "")
				+ (fp != null ? ", fpd=" + fp : "")
				+ (fdNumber != null ? ", fdNumber=" + fdNumber : "")
				+ (sum != null ? ", sum=" + CurrencyUtil.convertMoneyToText(sum) : "")
				+ "]";
	}

	/** Вычисляет дату по дню текущего десятилетия.
	 * Если полученная дата позже следующего за текущим дня, берет день предыдущего десятилетия. */
	static LocalDate convertDayOfDecadeToDate(int dayOfDecade, LocalDate current) {
		// A day up to tomorrow is kept in the current decade. Example: reference 2020-01-05 and
		// day 2656 first give 2027-04-09, which is too late, so the day is counted from 2010-01-01
		// instead, giving 2017-04-09.
		LocalDate result = getFirstDayOfDecade(current).plusDays(dayOfDecade - 1);
		if (result.isAfter(current.plusDays(1))) {
			return getFirstDayOfDecade(current.withYear(current.getYear() - 10)).plusDays(dayOfDecade - 1);
		} else {
			return result;
		}
	}

	/** Конвертирует LocalDate в день десятилетия, начиная с 1 января trunc(year, 10) (1 января дает 1) */
	static int convertDateToDayOfDecade(LocalDate convertDate) {
		// Day numbers start at 1, so 0 stays free to mean no date; 2017-04-09 gives 2656, and even
		// the last day of a decade stays below 4096.
		return (int) (ChronoUnit.DAYS.between(getFirstDayOfDecade(convertDate), convertDate) + 1);
	}

	/** Возвращает значение первого дня десятилетия, например дата 9.04.2017 вернет 1.01.2010 */
	static LocalDate getFirstDayOfDecade(LocalDate date) {
		return LocalDate.of(date.getYear() / 10 * 10, 1, 1);
	}

	private static String longToBase36(Long value, int size) {
		return StringUtils.leftPad(Long.toString(value == null ? 0 : value, 36), size, '0');
	}

	private static String longToBase10(Long value, int size) {
		return StringUtils.leftPad(Long.toString(value == null ? 0 : value), size, '0');
	}

	private static long base36ToLong(String base36) {
		return Long.parseLong(base36, 36);
	}

	private static String getDateAsString(LocalDate date) {
		if (date == null) {
			return longToBase10(0L, 6);
		} else {
			return date.format(Pattern.DDMMYY.formatter());
		}
	}

	private String longToStr(Long number) {
		return number != null ? number.toString() : "";
	}

	/** Разбивает long на Long[] по битовым полям, начиная с младших бит; размер поля задается maxValues.
	 * Нулевые значения полей возвращаются как null.<br>
	 * rawValue = 20 (10100), maxValues = {8, 4, 128} вернет {4, 2, null}
	 * @param rawValue число, которое будет разобрано на поля
	 * @param maxValues максимальные значения полей (степени двойки), значение поля меньше maxValue*/
	private static Long[] splitLong(long rawValue, long... maxValues) {
		List<Long> result = new ArrayList<>();
		int offset = 0;
		for (long maxValue : maxValues) {
			// Masking with maxValue - 1 keeps exactly the field's low bits only when maxValue is a
			// power of two.
			long value = (rawValue >> offset) & (maxValue - 1);
			result.add(value == 0 ? null : value);
			offset += getPowerOfTwo(maxValue);
		}
		return result.toArray(new Long[0]);
	}

	/** Функция обратная splitLong(long, long[]), т. е. преобразует массив Long в long<br>
	 * joinLong(new Long[]{4, 8}, new Long[]{2, 4}, new Long[]{null, 128}) вернет 20 (10100)
	 * @param values - последовательность пар значений {значение, максимальное значение};
	 * значение ограничивается сверху (максимальное значение - 1), null записывается как 0<br>
	 * @return long, собранный из полей, начиная с младших бит<br>
	 * */
	private static long joinLong(Long[]... values) {
		long result = 0;
		int offset = 0;
		for (Long[] value : values) {
			// Values are capped at maxValue - 1, so document 3000 is stored as 2047 and reads back
			// as 2047; null is written as 0.
			long zeroedValue = value[0] == null ? 0 : Math.min(value[0], value[1] - 1);
			result += zeroedValue << offset;
			offset += getPowerOfTwo(value[1]);
		}
		return result;
	}

	/** Возвращает количество бит, требуемых для хранения таких значений, пример для 2 вернет 1, для 8 вернет 3, 16 вернет 4, 1024 вернет 10 */
	private static int getPowerOfTwo(long maxValue) {
		return (int) Math.ceil(Math.log(maxValue) / Math.log(2));
	}

	/**
	 * @return the sum
	 */
	public Long getSum() {
		return sum;
	}

	/**
	 * @return the fDNumber
	 */
	public Long getFDNumber() {
		return fdNumber;
	}

	/**
	 * @return the fnNumber
	 */
	public String getFnNumber() {
		return fnNumber;
	}

	/**
	 * @return the fp
	 */
	public String getFp() {
		return fp;
	}

}
