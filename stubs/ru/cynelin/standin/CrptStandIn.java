package ru.cynelin.standin;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the marking service "Честный ЗНАК" (True API) on 127.0.0.1: the sign-in (auth/key
 * challenge, auth/simpleSignIn for a long token, auth/permissive-access for a short token; any
 * non-empty signature is taken), the CDN list (one host: this stand-in itself), the CDN health
 * check and the online code check (codes/check, short token in X-API-KEY, else 401). Every code is
 * found, valid and owned unless {@link #block blocked}. crpt.properties: baseURL and cdnBaseURL
 * http://127.0.0.1:8100/api. Start: java -cp ... ru.cynelin.standin.StandIns (port 8100).
 */
public class CrptStandIn extends JsonStandIn {

    private final Set<String> shortTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> blocked = ConcurrentHashMap.newKeySet();

    public CrptStandIn(int port) throws IOException {
        super(port);
    }

    public void block(String cis) {
        blocked.add(cis);
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        if (path.endsWith("/true-api/auth/key")) {
            return new Answer(200, object().put("uuid", UUID.randomUUID().toString()).put("data", UUID.randomUUID().toString()));
        }
        if (path.endsWith("/true-api/auth/simpleSignIn")) {
            return body.path("data").asText().isEmpty() ? new Answer(400, object().put("error_message", "Подпись не передана"))
                    : new Answer(200, object().put("token", UUID.randomUUID().toString()));
        }
        if (path.endsWith("/true-api/auth/permissive-access")) {
            if (body.path("data").asText().isEmpty()) {
                return new Answer(400, object().put("error_message", "Подпись не передана"));
            }
            String token = UUID.randomUUID().toString();
            shortTokens.add(token);
            return new Answer(200, object().put("access_token", token));
        }
        if (!shortTokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("X-API-KEY")))) {
            return new Answer(401, object().put("code", 401).put("description", "Unauthorized"));
        }
        if (path.endsWith("/true-api/cdn/info")) {
            ObjectNode answer = object().put("code", 0).put("description", "ok");
            answer.putArray("hosts").addObject().put("host", getBaseUrl());
            return new Answer(200, answer);
        }
        if (path.endsWith("/true-api/cdn/health/check")) {
            return new Answer(200, object().put("code", 0).put("description", "ok").put("avgTimeMs", 10));
        }
        if (path.endsWith("/true-api/codes/check")) {
            String cis = body.path("codes").path(0).asText();
            ObjectNode code = object().put("cis", cis).put("valid", true).put("found", true).put("verified", true)
                    .put("isOwner", true).put("sold", false).put("isBlocked", blocked.contains(cis)).put("errorCode", 0);
            if (cis.startsWith("01") && cis.length() >= 16) {
                code.put("gtin", cis.substring(2, 16));
            }
            ObjectNode answer = object().put("code", 0).put("description", "ok").put("reqId", UUID.randomUUID().toString())
                    .put("reqTimestamp", String.valueOf(System.currentTimeMillis()));
            answer.putArray("codes").add(code);
            return new Answer(200, answer);
        }
        return new Answer(404, object().put("code", 404).put("description", "Not found"));
    }
}
