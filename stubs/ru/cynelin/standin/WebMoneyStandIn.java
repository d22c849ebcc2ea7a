/*
 * Keeps its invoices only in this process's memory, and an invoice changes state only through pay,
 * reject or the cash's own reject_order and refund_order requests, never through a real customer
 * payment.
 */
package ru.cynelin.standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the WebMoney POS service (signed XML, w3s.request / w3s.response) on 127.0.0.1,
 * 8103 by default (config/webmoney.properties: url=http://127.0.0.1:PORT). It checks the sign
 * (SHA-256 of the signed fields), issues invoices with a QR, reports them unpaid until
 * {@link #pay} (or rejected by {@link #reject} / the cash's reject_order) and accepts refunds of
 * paid ones.
 */
public class WebMoneyStandIn {

	private final HttpServer server;
	private final AtomicLong orders = new AtomicLong(1000);
	private final Map<Long, String> states = new ConcurrentHashMap<>();
	private final Map<Long, String> amounts = new ConcurrentHashMap<>();
	private final Set<Long> refunded = ConcurrentHashMap.newKeySet();

	public WebMoneyStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		WebMoneyStandIn standIn = new WebMoneyStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8103);
		System.out.println("WebMoney stand-in on " + standIn.getBaseUrl());
		Thread.currentThread().join();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** the customer paid the invoice of the order */
	public void pay(long orderId) {
		states.replace(orderId, "PAID");
	}

	/** the customer rejected the invoice of the order */
	public void reject(long orderId) {
		states.replace(orderId, "REJECTED");
	}

	private void handle(HttpExchange exchange) throws IOException {
		String answer;
		try {
			Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
			answer = answer(exchange.getRequestURI().getPath().replaceAll("^.*/", ""), xml);
		} catch (Exception e) {
			answer = result(null, 500, String.valueOf(e.getMessage()), "");
		}
		byte[] out = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, out.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(out);
		}
	}

	private String answer(String operation, Document xml) {
		String reqn = text(xml, "reqn");
		String wmid = text(xml, "wmid");
		String posid = text(xml, "posid");
		String orderid = text(xml, "orderid");
		String signed;
		switch (operation) {
			case "generate_invoice":
				signed = wmid + posid + new BigDecimal(text(xml, "amount")).toPlainString() + reqn;
				break;
			case "get_out_invoices":
			case "refund_order":
				signed = wmid + posid + orderid + reqn;
				break;
			case "reject_order":
				signed = wmid + orderid + reqn;
				break;
			case "init_session":
				signed = text(xml, "agentid") + posid + "0" + reqn;
				break;
			case "token_payment":
				signed = posid + text(xml, "token");
				break;
			default:
				return result(reqn, 404, "Unknown operation " + operation, "");
		}
		if (!DigestUtils.sha256Hex(signed.getBytes(StandardCharsets.UTF_8)).equals(text(xml, "sign"))) {
			return result(reqn, 3, "Неверная подпись запроса", "");
		}
		switch (operation) {
			case "generate_invoice":
			case "token_payment": {
				long order = orders.incrementAndGet();
				states.put(order, "UNPAID");
				amounts.put(order, text(xml, "amount"));
				String body = operation.equals("token_payment")
						? "<token_payment><orderid>" + order + "</orderid></token_payment>"
						: "<qrcode><orderid>" + order + "</orderid><text>https://wm.example/qr/" + order + "</text></qrcode>";
				return result(reqn, 0, "OK", body);
			}
			case "get_out_invoices": {
				long order = Long.parseLong(orderid);
				String state = states.getOrDefault(order, "ORDER_NOT_FOUND");
				return result(reqn, 0, "OK", "<invoices><orderid>" + order + "</orderid><amount>" + amounts.getOrDefault(order, "0")
						+ "</amount><state>" + state + "</state></invoices>");
			}
			case "reject_order":
				states.replace(Long.parseLong(orderid), "UNPAID", "REJECTED");
				return result(reqn, 0, "OK", "");
			case "refund_order": {
				long order = Long.parseLong(orderid);
				if (!"PAID".equals(states.get(order)) || !refunded.add(order)) {
					return result(reqn, 1, "Счёт не оплачен", "");
				}
				return result(reqn, 0, "OK", "");
			}
			default:
				return result(reqn, 0, "OK", "");
		}
	}

	private static String text(Document xml, String tag) {
		return xml.getElementsByTagName(tag).getLength() == 0 ? "null" : xml.getElementsByTagName(tag).item(0).getTextContent();
	}

	private static String result(String reqn, int retval, String retdesc, String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><w3s.response><reqn>" + (reqn == null ? "" : reqn) + "</reqn><retval>" + retval
				+ "</retval><retdesc>" + retdesc + "</retdesc>" + body + "</w3s.response>";
	}
}
