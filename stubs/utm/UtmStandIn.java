/*
 * Unlike the UTM, nothing is passed on to the EGAIS servers: each document posted to /opt/in is
 * answered at once by a reply made here, and all state lives only in this process's memory.
 */
package utm;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import ru.vallera.pos.egais.documents.Documents;
import ru.vallera.pos.egais.remote.DocBuilder;

/**
 * Stands in for the EGAIS UTM (Universal Transport Module, the FSRAR's local HTTP service) on
 * 127.0.0.1: home and certificate pages, /opt/out (list, get, delete of incoming documents),
 * /opt/in/&lt;DocType&gt; (multipart "xml_file" posts, answered with a reply id; each posted
 * document is kept and answered by an accepting Ticket in /opt/out, a rests query by a rests reply)
 * and /xml (cheque registration, answered with a signature and a check address, or with an error
 * for a malformed stamp).
 * Start: java -cp ... utm.UtmStandIn [port] (default 8080); it serves one generated incoming waybill.
 */
public class UtmStandIn {

	public static final String FSRAR_ID = "030000219498";

	private final HttpServer server;
	private final Map<String, String> out = new ConcurrentHashMap<>();
	private final Map<String, String> replyIds = new ConcurrentHashMap<>();
	/** Posted documents: "DocType" then the XML, in order. */
	private final List<String[]> received = new ArrayList<>();
	private final AtomicInteger ids = new AtomicInteger();

	public UtmStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws Exception {
		UtmStandIn utm = new UtmStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		utm.addIncoming("WayBill_v3", ru.vallera.pos.egais.remote.WayBillBuilder.make());
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Puts a document into /opt/out under the given type; returns its address. */
	public String addIncoming(String docType, String xml, String replyId) {
		String url = getBaseUrl() + "/opt/out/" + docType + "/" + ids.incrementAndGet();
		out.put(url, xml);
		if (replyId != null) replyIds.put(url, replyId);
		return url;
	}

	public String addIncoming(String docType, DocBuilder builder) throws Exception {
		return addIncoming(docType, xml(builder.build()), null);
	}

	public static String xml(Documents documents) throws Exception {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		JAXBContext.newInstance(Documents.class.getPackage().getName()).createMarshaller().marshal(documents, os);
		return os.toString(StandardCharsets.UTF_8.name());
	}

	public synchronized List<String[]> getReceived() {
		return new ArrayList<>(received);
	}

	public Map<String, String> getOut() {
		return out;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String method = ex.getRequestMethod();
		String url = getBaseUrl() + path;
		if (path.equals("/opt/out") && method.equals("GET")) {
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><A>");
			out.keySet().stream().sorted().forEach(u -> sb.append("<url").append(replyIds.containsKey(u) ? " replyId=\"" + replyIds.get(u) + "\"" : "")
					.append('>').append(u).append("</url>"));
			reply(ex, 200, sb.append("<ver>2</ver></A>").toString());
		} else if (path.startsWith("/opt/out/") && method.equals("GET")) {
			String doc = out.get(url);
			reply(ex, doc != null ? 200 : 404, doc != null ? doc : "");
		} else if (path.startsWith("/opt/out/") && method.equals("DELETE")) {
			out.remove(url);
			replyIds.remove(url);
			reply(ex, 200, "");
		} else if (path.startsWith("/opt/in/") && method.equals("POST")) {
			String docType = path.substring("/opt/in/".length());
			String xml = xmlFile(ex);
			synchronized (this) {
				received.add(new String[]{docType, xml});
			}
			String replyId = UUID.randomUUID().toString();
			answerLater(docType, replyId);
			reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><A><url>" + replyId + "</url><ver>2</ver></A>");
		} else if (path.equals("/xml") && method.equals("POST")) {
			String xml = xmlFile(ex);
			synchronized (this) {
				received.add(new String[]{"Cheque", xml});
			}
			// like the UTM, a cheque whose stamp is neither a 68- nor a 150-character code is refused
			Matcher stamp = Pattern.compile("barcode=\"([^\"]*)\"").matcher(xml);
			while (stamp.find()) {
				if (stamp.group(1).length() != 68 && stamp.group(1).length() != 150) {
					reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><A><error>ru.centerinform.crypto.exception.FormatException: Неверный формат акцизной марки "
							+ stamp.group(1) + "</error><ver>2</ver></A>");
					return;
				}
			}
			// The sign is the request text's hash code in hex plus a fixed suffix, not a signature
			// made with a key.
			String sign = Integer.toHexString(xml.hashCode()).toUpperCase() + "0A1B2C3D";
			reply(ex, 200, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><A><url>https://check.egais.ru?id=" + UUID.randomUUID()
					+ "&amp;dt=" + System.currentTimeMillis() + "&amp;cn=" + FSRAR_ID + "</url><sign>" + sign + "</sign><ver>2</ver></A>");
		} else if (path.endsWith("/certificate/RSA") || path.endsWith("/certificate/GOST")) {
			reply(ex, 200, "Certificate:\nSubject: CN=" + FSRAR_ID + ", O=Stand-in shop, C=RU\nSignature Algorithm: SHA256withRSA\n"
					+ "Validity: [From: Mon Jan 01 00:00:00 MSK 2024,\n To: Fri Jan 01 00:00:00 MSK 2100]\n"
					+ "Issuer: O=\"Stand-in CA\", C=RU\nSerialNumber: [01]\n");
		} else if (path.equals("/") || path.equals("/home")) {
			reply(ex, 200, "<html><body><div id=\"home\"><h4>Версия ПО</h4><pre>4.2.0 (stand-in)</pre>"
					+ "<h4>Сертификат RSA</h4><pre>" + FSRAR_ID + "</pre></div></body></html>");
		} else {
			reply(ex, 404, "");
		}
	}

	/** Answers a posted document: a rests query with the rests, anything else with an accepting Ticket. */
	private void answerLater(String docType, String replyId) {
		String body;
		if (docType.startsWith("QueryRests") && !docType.startsWith("QueryRestsShop")) {
			// Rests replies always list no products, whatever the query asked for.
			body = "<ns:ReplyRests_v2><rst2:RestsDate>2024-01-01T00:00:00</rst2:RestsDate><rst2:Products/></ns:ReplyRests_v2>";
			addIncoming("ReplyRests_v2", documents(body), replyId);
		} else if (docType.startsWith("QueryRestsShop")) {
			body = "<ns:ReplyRestsShop_v2><rsts2:RestsDate>2024-01-01T00:00:00</rsts2:RestsDate><rsts2:Products/></ns:ReplyRestsShop_v2>";
			addIncoming("ReplyRestsShop_v2", documents(body), replyId);
		} else {
			// Every posted document other than a rests query gets an Accepted ticket whatever its
			// content, where the UTM passes on the servers' own verdict, which may be a rejection.
			body = "<ns:Ticket><tc:TicketDate>2024-01-01T00:00:00</tc:TicketDate><tc:TransportId>" + replyId + "</tc:TransportId>"
					+ "<tc:DocType>" + docType.replaceAll("_v\\d$", "") + "</tc:DocType><tc:Result><tc:Conclusion>Accepted</tc:Conclusion>"
					+ "<tc:ConclusionDate>2024-01-01T00:00:00</tc:ConclusionDate><tc:Comments>Документ успешно принят</tc:Comments></tc:Result></ns:Ticket>";
			addIncoming("Ticket", documents(body), replyId);
		}
	}

	private static String documents(String body) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ns:Documents Version=\"1.0\" xmlns:ns=\"http://fsrar.ru/WEGAIS/WB_DOC_SINGLE_01\""
				+ " xmlns:tc=\"http://fsrar.ru/WEGAIS/Ticket\" xmlns:rst2=\"http://fsrar.ru/WEGAIS/ReplyRests_v2\""
				+ " xmlns:rsts2=\"http://fsrar.ru/WEGAIS/ReplyRestsShop_v2\"><ns:Owner><ns:FSRAR_ID>" + FSRAR_ID
				+ "</ns:FSRAR_ID></ns:Owner><ns:Document>" + body + "</ns:Document></ns:Documents>";
	}

	/** The "xml_file" part of a multipart post, or the whole body when it is not multipart. */
	private static String xmlFile(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int start = body.indexOf("<?xml");
		if (start < 0) start = body.indexOf('<');
		int end = body.lastIndexOf('>');
		return start >= 0 && end > start ? body.substring(start, end + 1) : body;
	}

	private static void reply(HttpExchange ex, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", text.startsWith("<?xml") ? "application/xml; charset=UTF-8" : "text/html; charset=UTF-8");
		ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
		ex.close();
	}
}
