/*
 * Reads a report timestamp from JSON text, trimming surrounding spaces before parsing it into a
 * ZonedDateTime.
 */
package ru.cynelin.yandex.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class YandexPayLocalDateTimeDeserializer extends JsonDeserializer<ZonedDateTime> {

    /**
     * Expects the date, a time with six fraction digits, a numeric offset such as +0300 and a zone
     * name. Text that does not fit makes ZonedDateTime.parse throw DateTimeParseException, which
     * propagates to the caller.
     */
    private static final DateTimeFormatter pattern = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS Z z");

    @Override
    public ZonedDateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        return ZonedDateTime.parse(jsonParser.getText().trim(), pattern);
    }
}
