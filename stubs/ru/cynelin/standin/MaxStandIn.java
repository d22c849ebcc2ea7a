package ru.cynelin.standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Max age check API on 127.0.0.1 (config/max.properties:
 * base_url=http://127.0.0.1:PORT). GET verification?qr=... answers whether the owner of a
 * Gosuslugi QR code given to {@link #addPerson} is an adult; a QR code used up by {@link #expire}
 * gets an error answer, an unknown one 404.
 */
public class MaxStandIn extends JsonStandIn {

    private final Map<String, Boolean> people = new ConcurrentHashMap<>();

    public MaxStandIn(int port) throws IOException {
        super(port);
    }

    public void addPerson(String qrCode, boolean adult) {
        people.put(qrCode, adult);
    }

    /** the QR code is out of date: the check answers with an error */
    public void expire(String qrCode) {
        people.remove(qrCode);
        people.put(qrCode + "#expired", false);
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        String query = exchange.getRequestURI().getRawQuery();
        String qr = query == null ? "" : URLDecoder.decode(query.replaceAll("^(?:.*&)?qr=([^&]*).*$", "$1"), StandardCharsets.UTF_8);
        if (!"GET".equals(method) || !path.endsWith("/verification")) {
            return new Answer(404, object());
        }
        if (people.containsKey(qr + "#expired")) {
            ObjectNode answer = object().put("status", "error");
            answer.putObject("error").put("message", "QR-код устарел").put("details", "Попросите покупателя обновить QR-код");
            return new Answer(200, answer);
        }
        Boolean adult = people.get(qr);
        return adult == null ? new Answer(404, object().put("status", "error"))
                : new Answer(200, object().put("status", "success").put("adult", adult));
    }
}
