package ru.cynelin.standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stands in for the national catalog API (GET v3/product?gtin=...&apikey=...) on 127.0.0.1. It
 * answers the products put in with {@link #addProduct}, 404 for other barcodes, and 401 when the
 * API key is not {@link #API_KEY}.
 * Start: java -cp ... ru.cynelin.standin.StandIns (port 8093).
 */
public class NationalCatalogStandIn extends JsonStandIn {

    public static final String API_KEY = "standin-key";

    private final Map<String, String> products = new ConcurrentHashMap<>();
    private final List<String> lookups = Collections.synchronizedList(new ArrayList<>());

    public NationalCatalogStandIn(int port) throws IOException {
        super(port);
    }

    public void addProduct(String gtin, String name) {
        products.put(gtin, name);
    }

    /**
     * The barcodes asked for, in order.
     */
    public List<String> getLookups() {
        return lookups;
    }

    @Override
    protected Answer answer(String httpMethod, String path, JsonNode body, HttpExchange exchange) {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (!API_KEY.equals(query.get("apikey"))) {
            return new Answer(401, object().put("code", 401).put("error_message", "Invalid apikey"));
        }
        if (!path.endsWith("/v3/product")) {
            return new Answer(404, object().put("code", 404).put("error_message", "Unknown path " + path));
        }
        String gtin = query.get("gtin");
        lookups.add(gtin);
        String name = gtin != null ? products.get(gtin) : null;
        if (name == null) {
            return new Answer(404, object().put("code", 404).put("error_message", "Товар не найден"));
        }
        ObjectNode good = object().put("gtin", gtin).put("good_name", name);
        ObjectNode answer = object();
        answer.putArray("result").add(good);
        return new Answer(200, answer);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
