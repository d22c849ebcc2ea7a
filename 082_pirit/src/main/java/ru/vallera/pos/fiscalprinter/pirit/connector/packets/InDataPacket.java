/*
 * Wraps the data part of a device response and reads its fields, which are separated by char 28
 * (0x1C). Every typed getter first finds the field by zero-based index through getStringValueNull
 * and then parses it. The throwing variants turn a missing field into FiscalPrinterException,
 * while the Null variants return null instead. Dates and times are parsed with the shared patterns
 * from PacketHelper.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector.packets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.pirit.connector.PacketHelper;

/**
 * Входной поток данных от ККТ
 */
public class InDataPacket {
    /**
     * Shared packet with null data; equals treats two null-data packets as equal, and hashCode
     * gives 0 for them.
     */
    public static final InDataPacket EMPTY = new InDataPacket(null);
    /**
     * Text the device sends in place of a real date; getDateValue maps it to null instead of
     * parsing it.
     */
    private static final String EMPTY_DATE = "000000";

    private final String data;

    public InDataPacket(String data) {
        this.data = data;
    }

    /**
     * Количество разделителей (0x1C) в данных пакета.
     *
     * @return Количество разделителей (байтов 0x1C)
     */
    public int getCountValue() {
        return StringUtils.countMatches(data, (char) 28);
    }

    public String getStringValue(int index) throws FiscalPrinterException {
        String result = getStringValueNull(index);
        if (result == null) {
            throw new FiscalPrinterException("Error parse of data: index=" + index + " out of bound");
        }
        return result;
    }

    @Nullable
    public String getStringValueNull(int index) {
        // Walks the separators left to right: field k runs from just after the k-th separator to
        // the next one, or to the end of the data for the last field. Example: for "A\x1CB\x1CC",
        // index 0 gives A, 1 gives B, 2 gives C and 3 gives null. A trailing separator, as in
        // "A\x1C", adds one empty field at index 1. Data with no separator at all makes indexOf
        // return -1, so the loop never runs and every index gives null.
        int beginIndex = 0;
        int endIndex = data.indexOf(28, beginIndex);
        int tmpIndex = 0;

        while (endIndex >= beginIndex) {
            if (tmpIndex == index) {
                return data.substring(beginIndex, endIndex);
            }

            beginIndex = endIndex + 1;
            endIndex = data.indexOf(28, beginIndex);
            if (endIndex < 0) {
                endIndex = data.length();
            }

            tmpIndex++;
        }
        return null;
    }

    public LocalDate getDateValue(int dateIndex) throws FiscalPrinterException {
        String value = getStringValue(dateIndex);
        if (EMPTY_DATE.equals(value)) {
            return null;
        } else {
            return LocalDate.parse(value, PacketHelper.DATE_PATTERN);
        }
    }

    public LocalTime getTimeValue(int timeIndex) throws FiscalPrinterException {
        return LocalTime.parse(getStringValue(timeIndex), PacketHelper.TIME_PATTERN);
    }

    public LocalDateTime getDateAndTimeValues(int dateIndex, int timeIndex) throws FiscalPrinterException {
        // Date and time text are concatenated and parsed as one value, so DATE_TIME_PATTERN has to
        // match DATE_PATTERN followed by TIME_PATTERN.
        return LocalDateTime.parse(getStringValue(dateIndex) + getStringValue(timeIndex), PacketHelper.DATE_TIME_PATTERN);
    }

    public LocalDateTime getDateAndTimeValuesNull(int dateIndex, int timeIndex) throws FiscalPrinterException {
        String dateValue = getStringValueNull(dateIndex);
        String timeValue = getStringValueNull(timeIndex);
        // Returns null only when a field is absent; a present but malformed value still throws
        // DateTimeParseException.
        return dateValue == null || timeValue == null ? null : LocalDateTime.parse(dateValue + timeValue, PacketHelper.DATE_TIME_PATTERN);
    }

    public long getLongValue(int index) throws FiscalPrinterException {
        return Long.parseLong(getStringValue(index));
    }

    public Long getLongValueNull(int index) throws FiscalPrinterException {
        // An empty or whitespace-only field becomes null through trimToNull, while non-numeric
        // text throws NumberFormatException.
        return Optional.ofNullable(getStringValueNull(index))
                .map(StringUtils::trimToNull)
                .map(Long::parseLong)
                .orElse(null);
    }

    public int getIntValue(int index) throws FiscalPrinterException {
        return Integer.parseInt(getStringValue(index));
    }

    public Integer getIntValueNull(int index) throws FiscalPrinterException {
        return Optional.ofNullable(getStringValueNull(index))
                .map(StringUtils::trimToNull)
                .map(Integer::parseInt)
                .orElse(null);
    }

    public double getDoubleValue(int index) throws FiscalPrinterException {
        return Double.parseDouble(getStringValue(index));
    }

    public String getLastElement() {
        // Returns the text after the last separator. That is the whole data when there is no
        // separator, and an empty string when the data ends with one.
        int endIndex = data.lastIndexOf((char) 28);
        if (endIndex == -1) {
            return data;
        }

        if (endIndex != data.length() - 1) {
            return data.substring(endIndex + 1);
        } else {
            return "";
        }
    }

    public String getData() {
        return data;
    }

    @Override
    public boolean equals(Object obj) {
        // Two packets are equal when their data text is equal.
        return obj instanceof InDataPacket && StringUtils.equals(data, ((InDataPacket) obj).data);
    }

    @Override
    public int hashCode() {
        return data != null ? data.hashCode() : 0;
    }

    @Override
    public String toString() {
        return "InDP{" + data + "}";
    }

}
