/*
 * Holds one Jackson ObjectMapper for the plugin in an enum singleton, so every caller shares the
 * same configuration for turning objects into JSON and back.
 */
package ru.cynelin.pos.bank.skypos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.util.StdDateFormat;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;

public enum Mapper {
    INSTANCE;

    private final ObjectMapper mapper;

    Mapper() {
        this.mapper = new ObjectMapper();
        // Dates are written as text in the StdDateFormat style rather than as timestamps, and null
        // fields are left out. Fields are read directly whatever their visibility, and unknown
        // JSON properties are ignored instead of failing.
        this.mapper
                .registerModule(new JavaTimeModule())
                .disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE)
                .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
                .setDateFormat(StdDateFormat.getInstance())
                .setPropertyNamingStrategy(PropertyNamingStrategies.LOWER_CAMEL_CASE)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public <C> String writeValueAsString(C value) throws JsonProcessingException {
        return mapper.writeValueAsString(value);
    }

    /**
     * Parses a JSON string into the given class using the settings above.
     */
    public <C> C createAnyData(String data, Class<C> clazz) throws IOException {
        return mapper.readValue(data, clazz);
    }
}
