/*
 * Writes a LocalDateTime as a JSON string in the shared YYYYMMDD_HHmmss_dash_colon pattern, the
 * same pattern ReportRequest uses to format its range bounds.
 */
package ru.cynelin.yandex.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.time.LocalDateTime;

import ru.cynelin.utils.formatters.Pattern;

public class YandexPayLocalDateTimeSerializer extends JsonSerializer<LocalDateTime> {

    @Override
    public void serialize(LocalDateTime value, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
        jsonGenerator.writeString(value.format(Pattern.YYYYMMDD_HHmmss_dash_colon.formatter()));
    }
}
