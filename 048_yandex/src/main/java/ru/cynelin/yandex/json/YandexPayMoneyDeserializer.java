/*
 * Turns a JSON money value into a BigDecimal by trimming its text and converting it with
 * BigDecimalConverter, with '.' as the decimal separator.
 */
package ru.cynelin.yandex.json;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Optional;

import ru.vallera.utils.BigDecimalConverter;

public class YandexPayMoneyDeserializer extends JsonDeserializer<BigDecimal> {

    @Override
    public BigDecimal deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
        String value = jsonParser.getText().trim();
        // When the converter returns null, the value is rejected with an InvalidFormatException
        // that carries the raw text. This deserializer therefore never leaves a cost field null.
        return Optional.ofNullable(BigDecimalConverter.fromString(value, null, '.'))
                .orElseThrow(() -> new InvalidFormatException(jsonParser, "Parsing exception", value, BigDecimal.class));
    }
}
