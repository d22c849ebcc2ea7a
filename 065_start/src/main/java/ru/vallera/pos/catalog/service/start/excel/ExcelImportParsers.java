/*
 * Static converters that turn raw cell values, which may be Double, String, Boolean or null, into
 * typed fields with a caller-supplied default. The numeric converters accept a decimal comma and
 * log unparseable text instead of throwing it. The integer and long variants also shift the
 * decimal point by a scale, so fractional input becomes whole units of that scale.
 */
package ru.vallera.pos.catalog.service.start.excel;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelImportParsers {

  private static final Logger log = LoggerFactory.getLogger(ExcelImportParsers.class);

  /**
   * Matched against the lower-cased text of a value, so "1.0" covers a numeric cell holding 1 and
   * "ИСТИНА" also matches.
   */
  private static final String[] TRUE_VALUES = {"true", "1", "1.0", "истина"};

  static Double getDoubleData(final Object value, final Double defaultValue) {
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof String) {
      if (StringUtils.isBlank((String) value)) {
        return defaultValue;
      } else {
        try {
          // A comma is read as the decimal separator, so "12,5" gives 12.5.
          return Double.parseDouble((((String) value).replace(',', '.')));
        } catch (Exception e) {
          log.error("", e);
        }
      }
    }
    // Reached for unparseable text and for any type other than Double or String, such as Integer.
    return defaultValue;
  }

  static String getNormalizeStringData(final Object value, final String defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    // Whole-number formatting drops the ".0" that numeric cells carry, so 4607001234567.0 becomes
    // "4607001234567", and fractions round half up, so 12.5 gives "13". For text, normalizeSpace
    // trims the ends and collapses inner whitespace runs to one space.
    return value instanceof Double
      ? String.format("%.0f", value)
      : StringUtils.normalizeSpace(value.toString());
  }

  static String getStringData(final Object value, final String defaultValue) {
    if (value == null) {
      return defaultValue;
    }
    return value instanceof Double
      ? String.format("%.0f", value)
      : StringUtils.defaultIfEmpty(value.toString(), defaultValue);
  }

  /**
   * Превращение строки в сет строк на основе разделителя
   *
   * @param value     строка
   * @param delimiter разделитель
   * @return сет значений либо пустой сет
   */
  static Set<String> getSetOfStrings(final String value, final String delimiter) {
    // split treats the delimiter as a regular expression. Blank pieces are dropped and duplicates
    // merge, so "a; b;;a" with ";" gives {"a", "b"}, and null gives an empty set.
    return Optional.ofNullable(value)
      .map(s -> Stream.of(s.split(delimiter))
        .map(StringUtils::trimToNull)
        .filter(Objects::nonNull)
        .collect(Collectors.toSet()))
      .orElse(Collections.emptySet());
  }

  public static Integer getIntegerData(final Object value, final int scale, final Integer defaultValue) {
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Double) {
      // movePointRight multiplies by 10^scale and intValue drops the fraction, so 12.345 with
      // scale 2 gives 1234. Results beyond the int range keep only the low 32 bits.
      return BigDecimal.valueOf((Double) value).movePointRight(scale).intValue();
    } else if (value instanceof String) {
      try {
        if (StringUtils.isBlank((String) value)) {
          return defaultValue;
        }
        var d = Double.parseDouble((((String) value).replace(',', '.')));
        return BigDecimal.valueOf(d).movePointRight(scale).intValue();
      } catch (Exception e) {
        log.error("", e);
      }
    }
    return defaultValue;
  }

  public static Long getLongData(final Object value, final int scale, final Long defaultValue) {
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Double) {
      // Works like getIntegerData, but truncates to 64 bits.
      return BigDecimal.valueOf((Double) value).movePointRight(scale).longValue();
    } else if (value instanceof String) {
      try {
        if (StringUtils.isBlank((String) value)) {
          return defaultValue;
        }
        var d = Double.parseDouble(((String) value).replace(',', '.'));
        return BigDecimal.valueOf(d).movePointRight(scale).longValue();
      } catch (Exception e) {
        log.error("", e);
      }
    }
    return defaultValue;
  }

  public static boolean getBooleanData(final Object value, final boolean defaultValue) {
    if (value == null) {
      return defaultValue;
    } else if (value instanceof Boolean) {
      return (Boolean) value;
    } else {
      // Only null returns the default. Any other value not in TRUE_VALUES, such as "нет" or 0.0,
      // gives false.
      return ArrayUtils.contains(TRUE_VALUES, value.toString().toLowerCase());
    }
  }
}
