package ru.cynelin.newpay.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;
import java.time.LocalDateTime;

import ru.cynelin.utils.formatters.Pattern;

/**
 * Operation time of the NewPay report, in the pattern the report request sends its bounds in
 * ("yyyy-MM-dd HH:mm:ss").
 */
public class NewPayLocalDateTimeDeserializer extends JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        return LocalDateTime.parse(jsonParser.getText().trim(), Pattern.YYYYMMDD_HHmmss_dash_colon.formatter());
    }
}
