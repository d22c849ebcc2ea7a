package ru.cynelin.start.server.hub.domain;

/**
 * The common part of every hub answer: the result code and its message.
 */
public class HubBaseResponse {
    private HubResponseResult result;
    private String message;

    public HubResponseResult getResult() {
        return result;
    }

    public HubBaseResponse setResult(HubResponseResult result) {
        this.result = result;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public HubBaseResponse setMessage(String message) {
        this.message = message;
        return this;
    }
}
