package ru.vallera.pos.catalog.service.start.atolparser;

import java.time.DayOfWeek;
import java.util.EnumSet;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

/**
 * Набор методов для парсера Атола, никак не влияющих на его состояние
 */
public class AtolParserUtils {
    /**
     * Множитель кода схемы при расчёте GUID для записей из схем карт
     */
    private final static long SCHEME_CODE_OFFSET = 1000000000L;

    /**
     * Проверяет, попадает ли строка аргумента в диапазон допустимой длины
     * Неприменимо для целочисленных строк, в которых длина строкового представления числа <= длины LONG
     * @param data
     * @param maxLength
     */
    public static void verifyStringLength(String data, int maxLength, String name) throws CatalogParserException {
        // The minimum length is 0, so null and empty strings pass.
        verifyStringLength(data, 0, maxLength, name);
    }

    public static void verifyStringLength(String data, int minLength, int maxLength, String name) throws CatalogParserException {
        // StringUtils.length counts null as 0.
        int len = StringUtils.length(data);
        if (len < minLength || len > maxLength) {
            throw new CatalogParserException(name + " value length (" + len + ") not in range " + minLength + ".." + maxLength + " chars");
        }
    }

    /**
     * Возвращает значение DayOfWeek из строкового представления, в котором 0 = понедельник, 1 = вторник ..
     * @param value - строковое представление
     * @return
     */
    public static DayOfWeek parseDayOfWeek(String value) {
        // Atol days start at 0 for Monday: "0" gives MONDAY and "6" gives SUNDAY. A value outside
        // 0..6 throws DateTimeException, and a non-number throws NumberFormatException.
        return DayOfWeek.of(Integer.parseInt(value) + 1);
    }

    /**
     * Конвертирует дни недели из атоловских дней недели, переданных в виде значений DayOfWeek
     * в EnumSet дней недели
     *
     * @param begin
     * @param end
     * @return
     */
    public static EnumSet<DayOfWeek> convertDaysOfWeekToEnumSet(DayOfWeek begin, DayOfWeek end) throws CatalogParserException {
        // Both null means no weekday limit and returns null. Only one of them set is an error.
        if (begin == null) {
            if (end == null) {
                return null;
            } else {
                throw new CatalogParserException("Begin day of week is empty while end day of week is filled");
            }
        }
        if (end == null) {
            throw new CatalogParserException("End day of week is empty while begin day of week is filled");
        }
        if (begin == end) {
            return EnumSet.of(begin);
        }
        if (begin.getValue() < end.getValue()) {
            return EnumSet.range(begin, end);
        }
        // When begin comes after end, the range wraps through Sunday: FRIDAY..TUESDAY gives Fri,
        // Sat, Sun, Mon, Tue.
        EnumSet<DayOfWeek> result = EnumSet.noneOf(DayOfWeek.class);
        for (DayOfWeek dayOfWeek : DayOfWeek.values()) {
            if (dayOfWeek.getValue() >= begin.getValue() || dayOfWeek.getValue() <= end.getValue()) {
                result.add(dayOfWeek);
            }
        }
        return result;
    }

    public static String normalizeDecimalSeparator(String value) {
        // Only commas are replaced: "1,5" becomes "1.5". A null value throws NullPointerException.
        return value.replace(',', '.');
    }

    /**
     * Преобразование кодов, которые приходят для карт в GUID
     *
     * @param schemeCode
     * @param code
     * @return
     */
    public static String calculateGuid(long schemeCode, long code) {
        // Scheme 3 with code 17 gives "3000000017". Codes stay distinct per scheme only while
        // below 1000000000.
        return String.valueOf(SCHEME_CODE_OFFSET * schemeCode + code);
    }
}
