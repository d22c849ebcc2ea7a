package ru.cynelin.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the local module of "Честный ЗНАК" (the "regime" service) on 127.0.0.1. It speaks
 * API {@link #API_VERSION} only (other versions get 404), wants basic authentication
 * {@link #LOGIN}/{@link #PASSWORD} (else 401), reports itself ready, and answers the code check
 * (POST cis/outCheck, or the old GET cis/check?cis=) with the code, its GTIN (digits 3-16 of a
 * code starting with "01") and whether it was blocked with {@link #block}.
 * Start: java -cp ... ru.cynelin.standin.StandIns (port 8094).
 */
public class LocalCrptModuleStandIn extends JsonStandIn {

    public static final String API_VERSION = "v2";
    public static final String LOGIN = "admin";
    public static final String PASSWORD = "admin";

    private final Set<String> blocked = ConcurrentHashMap.newKeySet();

    public LocalCrptModuleStandIn(int port) throws IOException {
        super(port);
    }

    public void block(String cis) {
        blocked.add(cis);
    }

    @Override
    protected Answer answer(String httpMethod, String path, JsonNode body, HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((LOGIN + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            return new Answer(401, object().put("errorCode", "401").put("message", "Unauthorized"));
        }
        if (path.endsWith("/cis/check") && "GET".equals(httpMethod)) {
            String query = exchange.getRequestURI().getQuery();
            return check(query != null && query.startsWith("cis=") ? query.substring(4) : "");
        }
        if (!path.startsWith("/api/" + API_VERSION + "/")) {
            return new Answer(404, object().put("message", "Not found"));
        }
        if (path.endsWith("/status")) {
            return new Answer(200, object().put("status", "ready").put("version", "1.3.0-1"));
        }
        if (path.endsWith("/init") || path.endsWith("/load")) {
            return new Answer(200, object());
        }
        if (path.endsWith("/cis/outCheck")) {
            return check(body.path("cis").asText());
        }
        return new Answer(404, object().put("message", "Not found"));
    }

    private Answer check(String cis) {
        ObjectNode code = object().put("cis", cis).put("printView", cis).put("isBlocked", blocked.contains(cis));
        if (cis.startsWith("01") && cis.length() >= 16) {
            code.put("gtin", cis.substring(2, 16));
        }
        ObjectNode answer = object().put("code", 0).put("reqId", java.util.UUID.randomUUID().toString())
                .put("reqTimestamp", System.currentTimeMillis()).put("version", "1.3.0-1");
        answer.putArray("codes").add(code);
        return new Answer(200, answer);
    }
}
