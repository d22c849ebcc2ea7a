/*
 * Jackson deserializer that turns a JSON value into a ProductGroup by name.
 */
package ru.cynelin.start.server.hub.domain;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class ProductGroupDeserialize extends JsonDeserializer<ProductGroup> {
    @Override
    public ProductGroup deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        // Unknown or absent values map to the default group instead of failing.
        return ProductGroup.ofName(p.getValueAsString());
    }
}
