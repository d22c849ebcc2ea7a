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
 * Stands in for the ESM ("Единый сервисный модуль", TS PIoT) on 127.0.0.1: the control module API
 * (api/v1: KKT list, create/start/register the TS PIoT service, LM and ESM settings; the cash
 * calls it on 127.0.0.1:51077) and the ESM API (api/v1/tspiot/info, api/v1/codes/check; esm.properties
 * base_url). It sees one KKT, {@link #KKT_SERIAL}. Until the LM settings are applied a code check
 * answers HTTP 514 (TS PIoT / local module not set up); after that every code is found, valid and
 * owned unless {@link #block blocked}. Start: java -cp ... ru.cynelin.standin.StandIns (port 51077).
 */
public class EsmStandIn extends JsonStandIn {

    public static final String KKT_SERIAL = "00106700000001";

    private final Set<String> blocked = ConcurrentHashMap.newKeySet();
    private volatile boolean created;
    private volatile boolean lmApplied;

    public EsmStandIn(int port) throws IOException {
        super(port);
    }

    public void block(String cis) {
        blocked.add(cis);
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        String serialPath = "/api/v1/tspiot/" + KKT_SERIAL;
        if (path.equals("/api/v1/dkkt")) {
            ObjectNode answer = object();
            answer.putArray("kkt").addObject().put("kktSerial", KKT_SERIAL).put("fnSerial", "9960440300000001")
                    .put("kktInn", "7700000000");
            return new Answer(200, answer);
        }
        if (path.equals("/api/v1/tspiot") && "POST".equals(method)) {
            if (!KKT_SERIAL.equals(body.path("kktSerial").asText())) {
                return new Answer(404, object().put("errorCode", 1004).put("errorText", "ККТ не найдена"));
            }
            created = true;
            return new Answer(200, object().put("id", "1").put("serviceState", "Остановлена"));
        }
        if (path.equals(serialPath + "/start")) {
            return new Answer(200, object().put("id", "1").put("serviceState", "Работает"));
        }
        if (path.equals(serialPath + "/register") || path.equals(serialPath + "/settings")) {
            return new Answer(200, object());
        }
        if (path.equals(serialPath + "/lm")) {
            lmApplied = true;
            return new Answer(200, object());
        }
        if (path.equals("/api/v1/tspiot/info")) {
            return new Answer(200, created ? object().put("kkt_serial", KKT_SERIAL) : object());
        }
        if (path.equals("/api/v1/codes/check")) {
            if (!lmApplied) {
                return new Answer(514, object().put("code", 514).put("description", "TS PIoT is not set up"));
            }
            String cis = new String(Base64.getDecoder().decode(body.path("codes").path(0).asText()), StandardCharsets.UTF_8);
            ObjectNode code = object().put("cis", cis).put("valid", true).put("found", true).put("verified", true)
                    .put("isOwner", true).put("sold", false).put("isBlocked", blocked.contains(cis)).put("errorCode", 0);
            if (cis.startsWith("01") && cis.length() >= 16) {
                code.put("gtin", cis.substring(2, 16));
            }
            ObjectNode codeResponse = object().put("code", 0).put("description", "ok")
                    .put("reqId", java.util.UUID.randomUUID().toString())
                    .put("reqTimestamp", String.valueOf(System.currentTimeMillis())).put("inst", "esm-standin").put("version", "1");
            codeResponse.putArray("codes").add(code);
            ObjectNode answer = object();
            answer.putObject("codes_response").putArray("codes_response").add(codeResponse);
            return new Answer(200, answer);
        }
        return new Answer(404, object().put("errorCode", 404).put("errorText", "Not found"));
    }
}
