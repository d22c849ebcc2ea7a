/*
 * Jackson serializer that writes a DiscountType as the string from its getJsonField() rather than
 * the enum constant name; PurchaseExtras uses it for its discountType field.
 */
package ru.cynelin.loyalty.glavbeer.domain;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import ru.cynelin.loyalty.domain.DiscountType;

public class DiscountTypeSerializer extends JsonSerializer<DiscountType> {

    @Override
    public void serialize(DiscountType value, JsonGenerator g, SerializerProvider serializers) throws IOException {
        g.writeString(value.getJsonField());
    }
}
