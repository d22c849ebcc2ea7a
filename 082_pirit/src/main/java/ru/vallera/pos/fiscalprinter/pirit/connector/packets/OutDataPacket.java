/*
 * Builds the data part of a command packet. Each put method appends one field's text followed by
 * char 28 (0x1C) and records the value in params, keeping its original type. Every put returns
 * this, so calls can be chained. SentPacket reads the text through the package-private getData,
 * and the getters read stored values back by position.
 */
package ru.vallera.pos.fiscalprinter.pirit.connector.packets;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.pirit.connector.PacketHelper;
import ru.vallera.utils.CSStringUtils;

/**
 * Управляющий пакет для отправки во внешний мир
 */
public class OutDataPacket {

    /** данные пакета, поля разделены байтом 0x1C */
    private final StringBuilder data;

    /** параметры пакета, содержит настоящие объекты со всеми оригинальными типами данных */
    private final List<Object> params = new ArrayList<>();

    public OutDataPacket() {
        data = new StringBuilder();
    }

    public OutDataPacket(long number) {
        this();
        putLongValue(number);
    }

    public OutDataPacket(int number) {
        this();
        putIntValue(number);
    }

    /**
     * Trims the value, turning null into an empty string, and writes it as the first field; unlike
     * the put methods, this adds nothing to params.
     */
    public OutDataPacket(String value) {
        this();
        data.append(StringUtils.trimToEmpty(value)).append((char) 28);
    }

    public OutDataPacket(LocalDateTime dateTime) {
        this();
        putDateAndTimeValues(dateTime);
    }

    public OutDataPacket clear() {
        // Resets only the text; params keeps whatever was recorded before.
        data.setLength(0);
        return this;
    }

    /**
     * Returns the live builder, not a copy, so SentPacket embeds exactly the text built so far.
     */
    StringBuilder getData() {
        return data;
    }

    public int getLength() {
        return data.length();
    }

    public OutDataPacket putStringValueAsIs(String value) {
        // A null value still writes the separator, giving an empty field, and is recorded in
        // params as null.
        if (value != null) {
            data.append(value);
        }
        data.append((char) 28);
        params.add(value);
        return this;
    }

    public OutDataPacket putStringValueAndMask(String value) {
        String maskedValue = value;
        if (value != null) {
            // Non-printable characters are masked rather than dropped, and params stores the
            // masked text.
            maskedValue = CSStringUtils.maskNonPrintableChars(value);
            data.append(maskedValue);
        }
        data.append((char) 28);
        params.add(maskedValue);
        return this;
    }

    public OutDataPacket putStringValue(String value) {
        // Non-printable characters are removed, then the result is written unchanged.
        String str = CSStringUtils.removeNonPrintableChars(value);
        return putStringValueAsIs(str);
    }

    public OutDataPacket putDateValue(LocalDate date) {
        // A null date throws NullPointerException from format.
        data.append(date.format(PacketHelper.DATE_PATTERN)).append((char) 28);
        params.add(date);
        return this;
    }

    public OutDataPacket putDate8Value(LocalDate date) {
        data.append(date.format(PacketHelper.DATE8_PATTERN)).append((char) 28);
        params.add(date);
        return this;
    }

    /**
     * Writes two fields, date then time, and records them as a LocalDate and a LocalTime, so they
     * take two positions in params.
     */
    public OutDataPacket putDateAndTimeValues(LocalDateTime dateTime) {
        String date = dateTime.format(PacketHelper.DATE_PATTERN);
        String time = dateTime.format(PacketHelper.TIME_PATTERN);
        data.append(date).append((char) 28).append(time).append((char) 28);
        params.add(dateTime.toLocalDate());
        params.add(dateTime.toLocalTime());
        return this;
    }

    public OutDataPacket putIntValue(Integer value) {
        if (value != null) {
            data.append(value);
        }
        data.append((char) 28);
        params.add(value);
        return this;
    }

    public OutDataPacket putLongValue(Long value) {
        if (value != null) {
            data.append(value);
        }
        data.append((char) 28);
        params.add(value);
        return this;
    }

    public OutDataPacket putNull() {
        data.append((char) 28);
        params.add(null);
        return this;
    }

    public OutDataPacket putDoubleValue(double value) {
        // Always writes three decimals, and the replace turns a locale comma into a dot. For
        // example, 12.5 becomes "12.500" even under a default locale that writes "12,500".
        data.append(String.format("%.3f", value).replace(',', '.')).append((char) 28);
        params.add(value);
        return this;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares only the text; params are ignored, which matches hashCode.
        return obj instanceof OutDataPacket && StringUtils.equals(((OutDataPacket) obj).data, data);
    }

    @Override
    public int hashCode() {
        return data.toString().hashCode();
    }

    @Override
    public String toString() {
        return "DP{" + data + "}";
    }

    public boolean isEmpty() {
        // StringUtils.split drops empty tokens, so only blank fields remain to check. Text with no
        // fields gives an empty stream, and allMatch is true for it.
        return Arrays.stream(StringUtils.split(data.toString(), (char) 28)).allMatch(StringUtils::isBlank);
    }

    /**
     * Positions are one-based, reading params.get(paramNumber - 1). Any exception, such as an
     * index out of range, gives null.
     */
    public Object getValue(int paramNumber) {
        try {
            if (paramNumber < params.size() - 1) {
                return null;
            }
            return params.get(paramNumber - 1);
        } catch (Exception e) {
            return null;
        }
    }

    public Integer getIntValue(int paramNumber) {
        try {
            // A value of another type fails the cast, and null is returned instead of a
            // ClassCastException.
            return (Integer) getValue(paramNumber);
        } catch (Exception e) {
            return null;
        }
    }

    public Long getLongValue(int paramNumber) {
        try {
            return (Long) getValue(paramNumber);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the stored value's toString, so a double 12.5 gives "12.5", not the three-decimal
     * text written to data.
     */
    public String getDoubleValue(int paramNumber) {
        try {
            return Optional.ofNullable(getValue(paramNumber))
                    .map(Object::toString)
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }

    public String getStringValue(int paramNumber) {
        try {
            return Optional.ofNullable(getValue(paramNumber))
                    .map(Object::toString)
                    .orElse(null);
        } catch (Exception e) {
            return null;
        }
    }
}
