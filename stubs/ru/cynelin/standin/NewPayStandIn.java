package ru.cynelin.standin;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for the NewPay SBP (QR) API on 127.0.0.1 (config/newpay-sbp.properties:
 * agent_host=http://127.0.0.1:PORT). It creates operations with a QR and a web socket (on a port of
 * its own) where the result is pushed, answers the result by HTTP (in progress until {@link #pay} or
 * declined by {@link #decline} / cancel), accepts refunds of paid operations and gives the accounts
 * and the finance report.
 */
public class NewPayStandIn extends JsonStandIn {

    private static final int UNPAID = 0;
    private static final int PAID = 1;
    private static final int DECLINED = 2;
    private static final int RETURNED = 3;

    private final Map<String, Integer> operations = new ConcurrentHashMap<>();
    private final Map<String, String> costs = new ConcurrentHashMap<>();
    private final Map<String, WebSocket> subscribers = new ConcurrentHashMap<>();
    private final WebSocketServer socketServer;
    private volatile String lastToken;

    public NewPayStandIn(int port) throws IOException {
        super(port);
        CountDownLatch started = new CountDownLatch(1);
        socketServer = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                subscribers.values().remove(conn);
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                try {
                    String token = JSON.readTree(message).path("saleToken").asText(null);
                    if (token != null) {
                        subscribers.put(token, conn);
                        push(token);
                    }
                } catch (IOException ignored) {
                }
            }

            @Override
            public void onError(WebSocket conn, Exception e) {
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        socketServer.setReuseAddr(true);
        socketServer.start();
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        NewPayStandIn standIn = new NewPayStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8102);
        System.out.println("NewPay stand-in on " + standIn.getBaseUrl());
        Thread.currentThread().join();
    }

    /** the customer paid the operation */
    public void pay(String saleToken) {
        operations.replace(saleToken, PAID);
        push(saleToken);
    }

    /** the customer's bank declined the operation */
    public void decline(String saleToken) {
        operations.replace(saleToken, DECLINED);
        push(saleToken);
    }

    @Override
    public void stop() {
        super.stop();
        try {
            socketServer.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** sends a settled result to the socket subscribed to the operation */
    private void push(String saleToken) {
        WebSocket conn = subscribers.get(saleToken);
        Integer status = operations.get(saleToken);
        if (conn != null && status != null && status != UNPAID && conn.isOpen()) {
            conn.send(result(saleToken, status).toString());
        }
    }

    private static ObjectNode result(String saleToken, int status) {
        // code 1 with status 0: the operation waits for the customer
        return object().put("code", status == UNPAID ? 1 : 0).put("saleToken", saleToken).put("status", status)
                .put("result", status == PAID || status == RETURNED);
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        String query = exchange.getRequestURI().getQuery();
        switch (path.replaceAll("^.*?/(api/s1/|operation/result)", "$1")) {
            case "api/s1/accounts":
                ArrayNode accounts = JSON.createArrayNode();
                accounts.addObject().put("key", "POS-1").put("name", "Касса 1").put("active", 1);
                return new Answer(200, accounts);
            case "api/s1/account/create":
                return new Answer(200, object().put("code", 0).put("key", "POS-" + UUID.randomUUID()).put("name", body.path("name").asText()));
            case "api/s1/account/update":
                return new Answer(200, object().put("code", 0));
            case "api/s1/operation/create":
                String token = UUID.randomUUID().toString().replace("-", "");
                operations.put(token, UNPAID);
                costs.put(token, body.path("cost").asText("0"));
                lastToken = token;
                ObjectNode created = object().put("code", 0).put("qrKey", "https://qr.nspk.example/" + token).put("saleToken", token);
                created.putObject("dataSocket").put("webSocketServer", "ws://127.0.0.1:" + socketServer.getPort())
                        .put("accessToken", UUID.randomUUID().toString());
                return new Answer(200, created);
            case "operation/result":
                String saleToken = query == null ? null : query.replaceAll("^.*sale_token=([^&]*).*$", "$1");
                Integer status = saleToken == null ? null : operations.get(saleToken);
                if (status == null) {
                    return new Answer(200, object().put("code", 1).put("codeError", 101).put("error", "Операция не найдена"));
                }
                return new Answer(200, result(saleToken, status));
            case "api/s1/operation/cancel":
                String last = lastToken;
                if (last != null && operations.replace(last, UNPAID, DECLINED)) {
                    push(last);
                }
                return new Answer(200, object().put("code", 0));
            case "api/s1/operation/return":
                String returned = body.path("saleToken").asText(null);
                if (returned == null || !Integer.valueOf(PAID).equals(operations.get(returned))) {
                    return new Answer(200, object().put("code", 1).put("codeError", 101).put("error", "Операция не оплачена"));
                }
                operations.put(returned, RETURNED);
                return new Answer(200, object().put("code", 0));
            case "api/s1/report/finance":
                ObjectNode data = object();
                ArrayNode list = data.putArray("operations");
                String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                operations.forEach((t, s) -> {
                    if (s == PAID || s == RETURNED) {
                        list.addObject().put("id", Math.abs(t.hashCode())).put("saleToken", t).put("datetime", now)
                                .put("startCost", costs.get(t)).put("totalCost", costs.get(t)).put("returned", s == RETURNED ? 1 : 0);
                    }
                });
                data.put("paymentsNewpay", list.size());
                return new Answer(200, object().put("code", 0).set("data", data));
            default:
                return new Answer(404, object().put("codeError", 404).put("error", "Unknown " + path));
        }
    }
}
