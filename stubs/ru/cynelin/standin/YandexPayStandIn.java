/*
 * Holds operations only in this process's memory; an operation becomes paid or declined only
 * through pay, decline or a cancel request, never through a real bank transfer.
 */
package ru.cynelin.standin;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Yandex Pay QR (SBP) API on 127.0.0.1 (config/yandex-pay-sbp.properties:
 * agent_host=http://127.0.0.1:PORT, 8101 by default). It creates operations with a QR, answers
 * their result (unpaid until {@link #pay} or declined by {@link #decline} / cancel), accepts refunds
 * of paid operations and gives the account list and the finance report.
 */
public class YandexPayStandIn extends JsonStandIn {

    private static final int UNPAID = 0;
    private static final int PAID = 1;
    private static final int DECLINED = 2;
    private static final int RETURNED = 3;

    private final Map<String, Integer> operations = new ConcurrentHashMap<>();
    private final Map<String, JsonNode> costs = new ConcurrentHashMap<>();
    private volatile String lastToken;

    public YandexPayStandIn(int port) throws IOException {
        super(port);
    }

    public static void main(String[] args) throws Exception {
        YandexPayStandIn standIn = new YandexPayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8101);
        System.out.println("Yandex Pay stand-in on " + standIn.getBaseUrl());
        Thread.currentThread().join();
    }

    /** the customer paid the operation */
    public void pay(String saleToken) {
        operations.replace(saleToken, PAID);
    }

    /** the customer's bank declined the operation */
    public void decline(String saleToken) {
        operations.replace(saleToken, DECLINED);
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        switch (path.replaceAll("^.*/s1/", "s1/")) {
            case "s1/accounts":
                ArrayNode accounts = JSON.createArrayNode();
                // Always lists the same single account, whatever the caller.
                accounts.addObject().put("key", "POS-1").put("name", "Касса 1").put("active", 1);
                return new Answer(200, accounts);
            case "s1/operation/create":
                String token = UUID.randomUUID().toString().replace("-", "");
                operations.put(token, UNPAID);
                costs.put(token, body.path("cost"));
                lastToken = token;
                return new Answer(200, object().put("code", 0).put("qrKey", "https://qr.nspk.example/" + token).put("saleToken", token));
            case "s1/operation/result":
                String saleToken = query == null ? null : query.replaceAll("^.*sale_token=([^&]*).*$", "$1");
                Integer status = saleToken == null ? null : operations.get(saleToken);
                if (status == null) {
                    return new Answer(200, object().put("code", 1).put("codeError", 404).put("error", "Операция не найдена"));
                }
                return new Answer(200, object().put("code", 0).put("saleToken", saleToken).put("status", status).put("result", status == PAID));
            case "s1/operation/cancel":
                if (lastToken != null && operations.get(lastToken) == UNPAID) {
                    operations.put(lastToken, DECLINED);
                }
                return new Answer(200, object().put("code", 0));
            case "s1/operation/return":
                String returned = body.path("saleToken").asText(null);
                if (returned == null || !Integer.valueOf(PAID).equals(operations.get(returned))) {
                    return new Answer(200, object().put("code", 1).put("codeError", 1).put("error", "Операция не оплачена"));
                }
                operations.put(returned, RETURNED);
                return new Answer(200, object().put("code", 0));
            case "s1/report/finance":
                ObjectNode data = object();
                ArrayNode list = data.putArray("operations");
                operations.forEach((t, s) -> {
                    if (s == PAID || s == RETURNED) {
                        list.addObject().put("id", Math.abs(t.hashCode())).put("saleToken", t).set("totalCost", costs.get(t));
                    }
                });
                data.put("paymentsNewpay", list.size());
                return new Answer(200, object().put("code", 0).set("data", data));
            default:
                return new Answer(404, object().put("codeError", 404).put("error", "Unknown " + path));
        }
    }
}
