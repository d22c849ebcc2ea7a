package ru.cynelin.standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the national lottery partner API on 127.0.0.1 (config/lottery.properties:
 * base_url=http://127.0.0.1:PORT, salePlaceInfo or the shop INN/KPP). It offers an instant lottery
 * ({@link #INSTANT_CODE}, tickets of 12 characters starting with it, price 100) and a numeric one
 * ({@link #NUMERIC_CODE}, coupons of 20 characters, price 150); it validates and registers (sells)
 * tickets, refuses a ticket already sold, cancels sales, checks tickets for a win (see {@link #win}),
 * holds and confirms win payments, and knows the sale places registered with {@link #addSalePlace}.
 */
public class LotteryStandIn extends JsonStandIn {

    public static final String INSTANT_CODE = "4607001";
    public static final String NUMERIC_CODE = "4607002";
    private static final String DRAW = "1001";

    /** ticket number -> prize (0 when not winning), for the tickets sold */
    private final Map<String, BigDecimal> sold = new ConcurrentHashMap<>();
    private final Map<String, BigDecimal> prizes = new ConcurrentHashMap<>();
    private final Map<String, String> paid = new ConcurrentHashMap<>();
    private final Map<String, String> salePlaces = new ConcurrentHashMap<>();
    private final AtomicLong numbers = new AtomicLong(100000);

    public LotteryStandIn(int port) throws IOException {
        super(port);
    }

    /** the ticket wins this prize when checked */
    public void win(String ticketNumber, BigDecimal prize) {
        prizes.put(ticketNumber, prize);
    }

    public void addSalePlace(String salePlaceInfo) {
        salePlaces.put(salePlaceInfo, salePlaceInfo);
    }

    public boolean isSold(String ticketNumber) {
        return sold.containsKey(ticketNumber);
    }

    @Override
    protected Answer answer(String method, String path, JsonNode body, HttpExchange exchange) {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (path.replaceAll("^.*/api/v1/", "").replaceAll("^/", "")) {
            case "partners/getProductList":
                ArrayNode list = JSON.createArrayNode();
                list.add(product(INSTANT_CODE));
                list.add(product(NUMERIC_CODE));
                return new Answer(200, list);
            case "partners/getProduct":
                String code = query.get("productCode");
                return INSTANT_CODE.equals(code) || NUMERIC_CODE.equals(code) ? new Answer(200, product(code)) : error(404, "Продукт не найден");
            case "salesPoints":
                return salePlaces.containsKey(String.valueOf(query.get("salePlaceInfo"))) ? new Answer(200, object()) : error(404, "Точка продаж не зарегистрирована");
            case "lottery/instantValidateTicket":
                return validate(INSTANT_CODE, query.get("ticketNumber"), new BigDecimal(100));
            case "lottery/numericValidateCoupon":
                return validate(body.path("productCode").asText(), null, new BigDecimal(150));
            case "user/registerInstantTicket":
                return register(body, body.path("ticketNumber").asText(null), INSTANT_CODE);
            case "user/registerNumericTicketSlip":
                return register(body, NUMERIC_CODE + numbers.incrementAndGet(), body.path("productCode").asText());
            case "user/registerTicketCancel":
                return sold.remove(body.path("ticketNumber").asText("")) != null ? new Answer(200, object()) : error(400, "Билет не продан");
            case "lottery/verifyInstantTicketWin":
                return verify(body.path("ticketNumber").asText(null));
            case "lottery/verifyTicketWin":
                return verify(query.get("ticketNumber"));
            case "lottery/holdWin":
                String paymentId = UUID.randomUUID().toString();
                for (JsonNode ticket : body.path("tickets")) {
                    String number = ticket.path("ticketNumber").asText();
                    if (!sold.containsKey(number) || paid.containsKey(number) || !prizes.containsKey(number)) {
                        return error(400, "Выигрыш по билету " + number + " не может быть выплачен");
                    }
                    paid.put(number, paymentId);
                }
                return new Answer(200, object().put("paymentId", paymentId));
            case "lottery/sendPaymentStatus":
                if ("CANCEL".equals(body.path("paymentStatus").asText())) {
                    paid.values().removeIf(body.path("paymentId").asText()::equals);
                }
                return new Answer(200, object());
            case "user/resendSms":
                return sold.containsKey(String.valueOf(query.get("ticketNumber"))) ? new Answer(200, object()) : error(404, "Билет не найден");
            default:
                return error(404, "Unknown " + path);
        }
    }

    private Answer validate(String productCode, String ticketNumber, BigDecimal price) {
        if (ticketNumber != null && sold.containsKey(ticketNumber)) {
            return error(400, "Билет " + ticketNumber + " уже продан");
        }
        if (ticketNumber != null && !ticketNumber.startsWith(INSTANT_CODE)) {
            return error(404, "Билет не найден");
        }
        ObjectNode answer = object().put("productCode", productCode).put("ticketNumber", ticketNumber).put("ticketPrice", price);
        answer.putArray("numbers").add(7).add(14).add(21);
        return new Answer(200, answer);
    }

    private Answer register(JsonNode body, String ticketNumber, String productCode) {
        if (body.path("salePlaceInfo").asText("").isEmpty() || body.path("operationId").asText("").isEmpty()) {
            return error(400, "Не указаны точка продаж или операция");
        }
        if (ticketNumber == null || sold.putIfAbsent(ticketNumber, body.path("ticketPrice").decimalValue()) != null) {
            return error(400, "Билет " + ticketNumber + " уже продан");
        }
        return new Answer(200, object()
                .put("registrationTime", System.currentTimeMillis())
                .put("productCode", productCode)
                .put("ticketNumber", ticketNumber)
                .put("drawNumber", DRAW)
                .put("ticketPrice", body.path("ticketPrice").asText())
                .put("productName", name(productCode))
                .put("slipDrawData", "Тираж № " + DRAW)
                .put("slipNumbersFormatted", String.valueOf(body.path("numbers")))
                .put("slipJurInfo", "Организатор: стенд")
                .put("slipRegDate", "Зарегистрирован"));
    }

    private Answer verify(String ticketNumber) {
        if (ticketNumber == null || !sold.containsKey(ticketNumber)) {
            return error(404, "Билет не найден");
        }
        BigDecimal prize = prizes.get(ticketNumber);
        return new Answer(200, object()
                .put("ticketNumber", ticketNumber)
                .put("ticketStatus", prize == null ? "NOT_WIN" : "WIN")
                .put("payStatus", paid.containsKey(ticketNumber) ? "PAYED" : "NOT_PAYED")
                .put("ticketPrize", prize == null ? BigDecimal.ZERO : prize));
    }

    private static ObjectNode product(String code) {
        boolean instant = INSTANT_CODE.equals(code);
        return object().put("productCode", code)
                .put("productName", name(code))
                .put("productType", instant ? "INSTANTLY_LOTTERY" : "NUMBER_LOTTERY")
                .put("productStatus", "ACTIVATED")
                .put("drawNumber", DRAW)
                .put("drawDate", System.currentTimeMillis() + 86_400_000L)
                .put("minPrice", instant ? 100 : 150)
                .put("maxPrice", instant ? 100 : 1500);
    }

    private static String name(String code) {
        return INSTANT_CODE.equals(code) ? "Моментальная" : "Числовая 5 из 36";
    }

    private static Answer error(int status, String message) {
        return new Answer(status, object().put("message", message));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new ConcurrentHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) {
                    result.put(java.net.URLDecoder.decode(kv[0], java.nio.charset.StandardCharsets.UTF_8),
                            java.net.URLDecoder.decode(kv[1], java.nio.charset.StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
