package ru.cynelin.start.server.crpt.domain;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Implemented by responses that parse the raw JSON text themselves; mapper errors surface as
 * IOException.
 */
public interface NativeResponse {

    /**
     * Fills self with Java objects deserialized from JSON with given ObjectMapper
     *
     * @param objectMapper JSON mapper to use. Note that it should be provided by some common infrastructure
     * @param jsonResponse JSON response
     */
    <T> T fill(ObjectMapper objectMapper, String jsonResponse) throws IOException;
}
