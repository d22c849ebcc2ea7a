/*
 * Splits a semicolon-separated catalog line, converts each column that the DataType declares by
 * its FieldType, and passes the field-to-value map to a subclass's newInstance; the object it
 * builds is then validated. The static getters read that map back with fallbacks: each gives a
 * default, null or a fixed constant when a field is absent, of an unexpected type or unparseable,
 * so one bad column does not abort the line. Subclasses only pick the DataType in their
 * constructor and implement newInstance.
 */
package ru.vallera.pos.catalog.service.start.atolparser.parsers;

import java.math.BigDecimal;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.catalog.service.start.CatalogParserException;
import ru.vallera.pos.catalog.service.start.atolparser.AtolParserUtils;
import ru.vallera.pos.catalog.service.start.atolparser.fields.AbstractField;
import ru.vallera.pos.catalog.service.start.atolparser.fields.FieldType;
import ru.vallera.pos.catalog.service.start.atolparser.types.DataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.DiscountType;
import ru.vallera.pos.catalog.service.start.atolparser.types.ParsedDataType;
import ru.vallera.pos.catalog.service.start.atolparser.types.TaxRateKktType;
import ru.vallera.pos.start.AtolFormatterUtils;

public abstract class AtolParser<P extends ParsedDataType> {
	private static final Logger log = LoggerFactory.getLogger(AtolParser.class);
	/**
	 * Stands for a literal semicolon inside a string column, because a real semicolon would split
	 * the column; convert turns it back into a semicolon.
	 */
	private static final char ESCAPE_CHAR = '¤';

	private final DataType dataType;
	/**
	 * Lines with fewer columns than this are rejected before any field is read.
	 */
	private final int minLength;

	AtolParser(DataType dataType) {
		this.dataType = dataType;
		this.minLength = dataType.getMinLength();
	}

	/**
	 * Lets a subclass use a different minimum column count than the DataType gives.
	 */
	AtolParser(DataType dataType, int minLength) {
		this.dataType = dataType;
		this.minLength = minLength;
	}

	public P parse(String line) throws CatalogParserException {
		// Keeping all tokens keeps empty columns, so a;;b yields three fields and each position
		// still matches its field index.
		String[] fields = StringUtils.splitByWholeSeparatorPreserveAllTokens(line, ";");
		if (fields.length < minLength) {
			log.error("Invalid length of data: expected {}, actual {} [{}]", minLength, fields.length, line);
			throw new CatalogParserException("Invalid length of data");
		}
		Map<AbstractField, Object> values = new HashMap<>();
		for (AbstractField field : dataType.getFields()) {
			// Indices are 1-based; a field past the end of a short line is simply absent from the
			// map, so trailing optional columns may be left off.
			if (field.getIndex() <= fields.length) {
				// Blank or whitespace-only columns become null and are not stored, so the getters
				// treat them as missing.
				String value = StringUtils.trimToNull(fields[field.getIndex() - 1]);
				if (value != null) {
					// A column that fails conversion is logged and left out instead of failing the
					// line; the getters then fall back to their defaults.
					try {
						values.put(field, convert(value, field.getType()));
					} catch (Exception e) {
						log.error("Unable to parse {} value ({}) to type {}", field, value, field.getType());
					}
				}
			}
		}
		P result = newInstance(values);
		// Validation runs only after newInstance has copied every value into the object.
		result.validate();
		return result;
	}

	abstract P newInstance(Map<AbstractField, Object> values) throws CatalogParserException;

	/**
	 * Exceptions from number, date or enum parsing propagate to the caller; parse catches them per
	 * column.
	 */
	public static Object convert(String value, FieldType type) {
		switch (type) {
			case INTEGER:
				return Integer.valueOf(value);
			case LONG:
				return Long.valueOf(value);
			case BOOLEAN:
				// Only the exact text 1 is true; 0, true or any other text gives false.
				return "1".equals(value);
			case LIST_OF_STRING:
				// StringUtils.split drops empty pieces, so 1,,2 gives [1, 2].
				return Arrays.asList(StringUtils.split(value, ','));
			case MONEY, PERCENT:
				// Stored as a Long count of hundredths: 12.5 becomes 1250, and longValue truncates
				// further digits, so 1.999 gives 199.
				return new BigDecimal(AtolParserUtils.normalizeDecimalSeparator(value)).movePointRight(2).longValue();
			case QUANTITY:
				// Stored as thousandths: 0.5 becomes 500.
				return new BigDecimal(AtolParserUtils.normalizeDecimalSeparator(value)).movePointRight(3).longValue();
			case DOUBLE:
				return new BigDecimal(AtolParserUtils.normalizeDecimalSeparator(value));
			case DATE:
				return AtolFormatterUtils.parseDate(value);
			case TIME:
				return AtolFormatterUtils.parseTime(value);
			case WEEKDAY:
				return AtolParserUtils.parseDayOfWeek(value);
			case TAX_RATE_KKT_TYPE:
				return TaxRateKktType.parse(value);
			case DISCOUNT_TYPE:
				return DiscountType.parseDiscountType(value);
			default:
				// escaped separator inside a string value
				return value.replace(ESCAPE_CHAR, ';');
		}
	}

	public static Integer getInteger(Map<AbstractField, Object> values, AbstractField field) {
		return getInteger(values, field, null);
	}

	/**
	 * Accepts an Integer as convert stores it or a numeric String; a Long, other type or parse
	 * failure gives defaultValue.
	 */
	public static Integer getInteger(Map<AbstractField, Object> values, AbstractField field, Integer defaultValue) {
		try {
			if (!values.containsKey(field)) {
				return defaultValue;
			}
			Object value = values.get(field);
			if (value instanceof Integer) {
				return (Integer) value;
			}
			if (value instanceof String) {
				return Integer.parseInt((String) value);
			}
		} catch (Exception e) {
			// ignore
		}
		return defaultValue;
	}

	/**
	 * Gives NOT_DEFINED when the field is missing, of another type or unparseable.
	 */
	public static DiscountType getDiscountType(Map<AbstractField, Object> values, AbstractField field) {
		try {
			if (values.containsKey(field)) {
				Object value = values.get(field);
				if (value instanceof DiscountType) {
					return (DiscountType) value;
				}
				if (value instanceof String) {
					return DiscountType.parseDiscountType((String) value);
				}
			}
		} catch (Exception ignore) {
			// ignored
		}
		return DiscountType.NOT_DEFINED;
	}
	/**
	 * Reads the KKT rate type and rewrites the NDS_20 and NDS_22 pair by needToSwitchTax22: with
	 * the flag set both become NDS_22, with it cleared both become NDS_20, and the CALCULATED
	 * variants map the same way. Other rates pass through, and a missing or unreadable value stays
	 * NOT_DEFINED.
	 */
	public static TaxRateKktType getTaxRateType(boolean needToSwitchTax22, Map<AbstractField, Object> values, AbstractField field) {
		TaxRateKktType taxRateKktType = TaxRateKktType.NOT_DEFINED;
		try {
			if (values.containsKey(field)) {
				Object value = values.get(field);
				if (value instanceof TaxRateKktType) {
					taxRateKktType = (TaxRateKktType) value;
				}
				else if (value instanceof String) {
					taxRateKktType = TaxRateKktType.parse((String) value);
				}
				switch (taxRateKktType) {
					case NDS_20, NDS_22 -> taxRateKktType = needToSwitchTax22 ? TaxRateKktType.NDS_22 : TaxRateKktType.NDS_20;
					case NDS_20_CALCULATED, NDS_22_CALCULATED ->
							taxRateKktType = needToSwitchTax22 ? TaxRateKktType.NDS_22_CALCULATED : TaxRateKktType.NDS_20_CALCULATED;
					default -> {
					}
				}
			}
		} catch (Exception ignore) {
			// ignored
		}
		return taxRateKktType;
	}

	public static long getLongOrDefault(Map<AbstractField, Object> values, AbstractField field, long defaultValue) {
		// Unboxes getLong's result, using defaultValue wherever getLong gives null.
		Long result = getLong(values, field);
		return result != null ? result : defaultValue;
	}

	/**
	 * Unlike getInteger, any non-Long value is parsed from its toString, so an Integer 5 or a
	 * String 5 both give 5L; failure gives null.
	 */
	public static Long getLong(Map<AbstractField, Object> values, AbstractField field) {
		try {
			if (!values.containsKey(field)) {
				return null;
			}
			Object value = values.get(field);
			if (value instanceof Long) {
				return (Long) value;
			}
			return Long.parseLong(value.toString());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A String is read as 1 for true and 0 for false; other text makes BooleanUtils throw, which
	 * gives false. A missing field uses the field's Boolean default, so IS_GOODS reads as true
	 * when its column is absent.
	 */
	public static boolean getBoolean(Map<AbstractField, Object> values, AbstractField field) {
		try {
			if (values.containsKey(field)) {
				Object value = values.get(field);
				if (value instanceof Boolean booleanValue) {
					return booleanValue;
				}
				if (value instanceof String s) {
					return BooleanUtils.toBoolean(s, "1", "0");
				}
			}
			if (!(field.getDefaultValue() instanceof Boolean)) {
				return false;
			}
			return (Boolean) field.getDefaultValue();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Returns the first field's text unless it is blank or missing, otherwise the second field's
	 * text.
	 */
	public static String getName(Map<AbstractField, Object> values, AbstractField name, AbstractField name2) {
		return (String) StringUtils.defaultIfBlank(getString(values, name), getString(values, name2));
	}

	public static String getString(Map<AbstractField, Object> values, AbstractField field) {
		return getString(values, field, null);
	}

	/**
	 * Any stored value is rendered with toString, so a Long 42 gives 42 and a barcode list gives
	 * [a, b]; a missing field gives defaultValue.
	 */
	public static String getString(Map<AbstractField, Object> values, AbstractField field, String defaultValue) {
		try {
			if (!values.containsKey(field)) {
				return defaultValue;
			}
			return values.get(field).toString();
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static BigDecimal getBigDecimal(Map<AbstractField, Object> values, AbstractField field) {
		return getBigDecimal(values, field, null);
	}

	/**
	 * Values that are not BigDecimal are read through Double.parseDouble of their text, so a Long
	 * 1250 gives 1250.0.
	 */
	public static BigDecimal getBigDecimal(Map<AbstractField, Object> values, AbstractField field, BigDecimal defaultValue) {
		try {
			if (!values.containsKey(field)) {
				return defaultValue;
			}
			Object value = values.get(field);
			if (value instanceof BigDecimal) {
				return (BigDecimal) value;
			}
			return BigDecimal.valueOf(Double.parseDouble(value.toString()));
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A stored LocalTime is returned as is, a String is reparsed, and any other type, absence or
	 * parse failure gives null.
	 */
	public static LocalTime getTime(Map<AbstractField, Object> values, AbstractField field) {
		try {
			if (!values.containsKey(field)) {
				return null;
			}
			Object value = values.get(field);
			if (value instanceof LocalTime) {
				return (LocalTime) value;
			}
			if (!(value instanceof String)) {
				return null;
			}
			return AtolFormatterUtils.parseTime((String) value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same pattern as getTime, for dates parsed by AtolFormatterUtils.parseDate.
	 */
	public static LocalDate getDate(Map<AbstractField, Object> values, AbstractField field) {
		try {
			if (!values.containsKey(field)) {
				return null;
			}
			Object value = values.get(field);
			if (value instanceof LocalDate) {
				return (LocalDate) value;
			}
			if (!(value instanceof String)) {
				return null;
			}
			return AtolFormatterUtils.parseDate((String) value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Same pattern as getTime, using AtolParserUtils.parseDayOfWeek for String values.
	 */
	public static DayOfWeek getDayOfWeek(Map<AbstractField, Object> values, AbstractField field) {
		try {
			if (!values.containsKey(field)) {
				return null;
			}
			Object value = values.get(field);
			if (value instanceof DayOfWeek) {
				return (DayOfWeek) value;
			}
			if (!(value instanceof String)) {
				return null;
			}
			return AtolParserUtils.parseDayOfWeek((String) value);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the stored list itself, not a copy, without checking element types; when the field
	 * is missing or not a List it returns an immutable empty list.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> getListOfStrings(Map<AbstractField, Object> values, AbstractField barcodes) {
		try {
			if (values.containsKey(barcodes)) {
				Object value = values.get(barcodes);
				if (value instanceof List) {
					return (List<String>) value;
				}
			}
		} catch (Exception e) {
			// ignore
		}
		return Collections.emptyList();
	}

}
