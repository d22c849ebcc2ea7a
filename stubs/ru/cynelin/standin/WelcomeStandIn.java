/*
 * Keeps customers, accumulations, purchases and tokens only in this process's memory, so all of
 * them are lost when it stops.
 */
package ru.cynelin.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the Welcome (Dreamkas) loyalty service, its login and the cabinet's credentials, on
 * 127.0.0.1 (config/welcome.properties: agent_host=http://127.0.0.1:PORT/). The cabinet gives the
 * login of any register, logins get tokens, and every other call needs the access token (401
 * otherwise). Customers ({@link #addClient}) have an accumulation discount: 5% from 1000 rubles
 * accumulated, 10% from 10000. A calculation prices the positions with the customer's percent (a
 * position whose discounted sum does not split into whole kopecks per unit is split in two rows)
 * and keeps the purchase pending until it is approved (its sum accumulates), discarded, or, once
 * approved, refunded (its sum is taken back). An unknown customer is answered 404 E_CLIENT_NOT_FOUND.
 */
public class WelcomeStandIn extends JsonStandIn {

    private static final BigDecimal[][] STEPS = {{new BigDecimal(1000), new BigDecimal(5)}, {new BigDecimal(10000), new BigDecimal(10)}};

    /** card -> accumulated total; phone -> card */
    private final Map<String, BigDecimal> clients = new ConcurrentHashMap<>();
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    /** remId -> card, total, state */
    private final Map<String, Object[]> purchases = new ConcurrentHashMap<>();
    private final Map<String, Boolean> tokens = new ConcurrentHashMap<>();

    public WelcomeStandIn(int port) throws IOException {
        super(port);
    }

    public void addClient(String card, String phone, BigDecimal accumulated) {
        clients.put(card, accumulated);
        phones.put(phone, card);
    }

    public BigDecimal getAccumulated(String card) {
        return clients.get(card);
    }

    /** PENDING, APPROVED, DISCARDED or REFUNDED */
    public String getState(String remId) {
        Object[] purchase = purchases.get(remId);
        return purchase == null ? null : (String) purchase[2];
    }

    /** every access token given so far stops working */
    public void expireTokens() {
        tokens.clear();
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        switch (path) {
            case "/cash/loyalty-credentials":
                // Returns one fixed email and password to every register rather than credentials
                // of its own account.
                return ok(object().put("email", "owner@standin.local").put("password", "standin"));
            case "/auth/login":
            case "/auth/refresh":
                // Issues a token without checking the credentials or the refresh token in the
                // request body.
                String token = UUID.randomUUID().toString();
                tokens.put(token, true);
                return ok(object().put("accessToken", token).put("refreshToken", UUID.randomUUID().toString()));
            default:
                break;
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !tokens.containsKey(auth.replace("Bearer ", ""))) {
            return error(401, "Неверный токен доступа", null);
        }
        if (path.startsWith("/loyalty-programs")) {
            return ok("GET".equals(method) ? object().put("total", 0).set("data", JSON.createArrayNode()) : object());
        }
        if ("/clients".equals(path)) {
            String card = String.valueOf(10_000_000_000L + clients.size());
            addClient(card, body.path("phone").asText(), BigDecimal.ZERO);
            return new Answer(201, object().put("status", 201));
        }
        JsonNode purchase = body.path("purchase");
        if ("/clients/info".equals(path) || "/purchases/calculate".equals(path)) {
            String card = findCard(purchase.path("customer"));
            if (card == null) {
                return error(404, "Клиент не найден", "E_CLIENT_NOT_FOUND");
            }
            return "/clients/info".equals(path) ? clientInfo(card) : calculate(card, purchase);
        }
        Object[] known = purchases.get(body.path("remId").asText(""));
        if (known == null) {
            return error(404, "Покупка не найдена", "E_PURCHASE_NOT_FOUND");
        }
        String state = (String) known[2];
        String card = (String) known[0];
        BigDecimal total = (BigDecimal) known[1];
        switch (path) {
            case "/purchases/approve":
                if (!"PENDING".equals(state)) {
                    return error(409, "Покупка уже " + state, null);
                }
                clients.merge(card, total, BigDecimal::add);
                known[2] = "APPROVED";
                return ok(object());
            case "/purchases/discard":
                if (!"PENDING".equals(state)) {
                    return error(409, "Покупка уже " + state, null);
                }
                known[2] = "DISCARDED";
                return ok(object());
            case "/purchases/refund":
                if (!"APPROVED".equals(state)) {
                    return error(409, "Покупка не подтверждена", null);
                }
                clients.merge(card, total.negate(), BigDecimal::add);
                known[2] = "REFUNDED";
                return ok(object());
            default:
                return error(404, "Unknown " + path, null);
        }
    }

    private String findCard(JsonNode customer) {
        for (JsonNode card : customer.path("cardNumbers")) {
            if (clients.containsKey(card.asText())) {
                return card.asText();
            }
        }
        return phones.get(customer.path("phone").asText(""));
    }

    private BigDecimal percent(BigDecimal accumulated) {
        BigDecimal percent = BigDecimal.ZERO;
        for (BigDecimal[] step : STEPS) {
            if (accumulated.compareTo(step[0]) >= 0) {
                percent = step[1];
            }
        }
        return percent;
    }

    private Answer clientInfo(String card) {
        BigDecimal accumulated = clients.get(card);
        ObjectNode answer = object().put("status", 200).put("discountPercent", percent(accumulated));
        ObjectNode settings = answer.putObject("settingsAvailable");
        ObjectNode client = settings.putObject("clientData");
        phones.forEach((phone, c) -> {
            if (c.equals(card)) {
                client.put("phone", phone);
            }
        });
        client.putArray("cardNumbers").add(card);
        ObjectNode meta = settings.putObject("accumulationsLoyaltyMeta").put("accumulatedTotal", accumulated);
        ArrayNode steps = meta.putArray("accumulationsSteps");
        for (BigDecimal[] step : STEPS) {
            steps.addObject().put("stepTotal", step[0]).put("discount", step[1]);
            if (accumulated.compareTo(step[0]) < 0 && !meta.has("nextStepReminder")) {
                meta.put("nextStepReminder", step[0].subtract(accumulated)).put("nextStepDiscount", step[1]);
            }
        }
        return ok(answer);
    }

    private Answer calculate(String card, JsonNode purchase) {
        BigDecimal keep = BigDecimal.ONE.subtract(percent(clients.get(card)).movePointLeft(2));
        String remId = UUID.randomUUID().toString();
        ObjectNode data = object().put("remId", remId);
        data.set("customer", purchase.path("customer"));
        ArrayNode positions = data.putArray("positions");
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal totalWithout = BigDecimal.ZERO;
        for (JsonNode position : purchase.path("positions")) {
            BigDecimal quantity = position.path("quantity").decimalValue();
            BigDecimal price = position.path("priceWithoutDiscount").decimalValue();
            BigDecimal without = position.path("totalSumWithoutDiscount").decimalValue();
            BigDecimal sum = without.multiply(keep).setScale(2, RoundingMode.HALF_UP);
            BigDecimal unit = sum.divide(quantity, 2, RoundingMode.DOWN);
            boolean split = quantity.stripTrailingZeros().scale() <= 0 && quantity.compareTo(BigDecimal.ONE) > 0
                    && unit.multiply(quantity).compareTo(sum) != 0;
            BigDecimal firstQuantity = split ? quantity.subtract(BigDecimal.ONE) : quantity;
            BigDecimal firstSum = split ? unit.multiply(firstQuantity) : sum;
            row(positions, position, firstQuantity, price, split ? price.multiply(firstQuantity) : without, split ? unit : sum.divide(quantity, 2, RoundingMode.HALF_UP), firstSum);
            if (split) {
                row(positions, position, BigDecimal.ONE, price, price, sum.subtract(firstSum), sum.subtract(firstSum));
            }
            total = total.add(sum);
            totalWithout = totalWithout.add(without);
        }
        data.put("totalSum", total).put("totalSumWithoutDiscount", totalWithout);
        purchases.put(remId, new Object[]{card, total, "PENDING"});
        ObjectNode answer = object().put("status", 200);
        answer.set("data", data);
        return ok(answer);
    }

    private static void row(ArrayNode positions, JsonNode position, BigDecimal quantity, BigDecimal price, BigDecimal without, BigDecimal discounted, BigDecimal sum) {
        ObjectNode row = positions.addObject()
                .put("number", position.path("number").asLong())
                .put("quantity", quantity)
                .put("priceWithoutDiscount", price)
                .put("price", discounted)
                .put("totalSumWithoutDiscount", without)
                .put("totalSum", sum);
        row.set("product", position.path("product"));
    }

    private static Answer ok(JsonNode body) {
        return new Answer(200, body);
    }

    private static Answer error(int status, String message, String code) {
        ObjectNode answer = object().put("status", status).put("message", message);
        if (code != null) {
            answer.put("code", code);
        }
        return new Answer(status, answer);
    }
}
