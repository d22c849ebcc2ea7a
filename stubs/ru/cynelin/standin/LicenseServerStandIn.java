package ru.cynelin.standin;

import java.io.IOException;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the licence server on 127.0.0.1. It ALWAYS refuses: every request (log-in,
 * activation, approval) is answered 403 with the message {@link #REFUSAL}.
 * Start: java -cp ... ru.cynelin.standin.StandIns (port 8091).
 */
public class LicenseServerStandIn extends JsonStandIn {

    public static final String REFUSAL = "Licence server stand-in: activation refused";

    public LicenseServerStandIn(int port) throws IOException {
        super(port);
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        return new Answer(403, object().put("message", REFUSAL));
    }
}
