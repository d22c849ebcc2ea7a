package ru.cynelin.yandex.domain;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Subscription to the result of one operation, sent over the payment socket.
 */
public class WebSocketRequest {
    private final String saleToken;

    public WebSocketRequest(String saleToken) {
        this.saleToken = saleToken;
    }

    public String getSaleToken() {
        return saleToken;
    }

    public String asString(ObjectMapper mapper) throws JsonProcessingException {
        return mapper.writeValueAsString(this);
    }
}
