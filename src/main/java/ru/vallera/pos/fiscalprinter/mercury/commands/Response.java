package ru.vallera.pos.fiscalprinter.mercury.commands;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;

/**
 * An answer of the Mercury driver service: the result code (0 is success), its description and, for
 * OpenSession, the key of the new session.
 */
public class Response {
    private int result;
    private String description;
    private String sessionKey;

    public static <R extends Response> R fromBytes(byte[] bytes, Class<R> type) throws IOException {
        return Request.MAPPER.readValue(bytes, type);
    }

    public int getResult() {
        return result;
    }

    public String getDescription() {
        return description;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    @Override
    public String toString() {
        try {
            return getClass().getSimpleName() + Request.MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            return getClass().getSimpleName() + "[" + result + "]";
        }
    }
}
