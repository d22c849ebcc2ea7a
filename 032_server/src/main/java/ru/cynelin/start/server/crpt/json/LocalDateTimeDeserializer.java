/*
 * Turns a JSON string into a LocalDateTime by trying two formats in turn and dropping results that
 * are too old.
 */
package ru.cynelin.start.server.crpt.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import ru.cynelin.utils.formatters.Pattern;

/**
 * LocalDateTime deserializer
 * <p>
 * In problem case just return null
 */
public class LocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {
    /**
     * The trailing Z is matched as a literal, so no zone conversion happens and the time is taken
     * as written.
     */
    private static final DateTimeFormatter PATTERN = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    @Override
    public LocalDateTime deserialize(JsonParser p, DeserializationContext deserializationContext) throws IOException {
        LocalDateTime result = null;
        try {
            result = LocalDateTime.parse(p.getValueAsString(), PATTERN);
        } catch (Exception e) {
            try {
                // Fallback format; a failure here is swallowed and the result stays null.
                result = LocalDateTime.parse(p.getValueAsString(), Pattern.YYYYMMDD_HHmmss_dash_colon.formatter());
            } catch (Exception ignored) {
            }
        }
        // Dates before year 1900 are dropped, so 0001-01-01T00:00:00.000Z parses but yields null.
        return result != null && result.getYear() < 1900 ? null : result;
    }
}
