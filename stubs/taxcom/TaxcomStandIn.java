/*
 * Answers every call from fixed text in memory, unlike the operator it imitates: a posted
 * container goes nowhere but the sent map, and contact calls change nothing, so
 * GetContactListUpdates keeps listing the same incoming contact after AcceptContact or
 * RejectContact.
 */
package taxcom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stands in for the Taxcom EDO operator's API (the "Assistant" integrator API) on 127.0.0.1:
 * CertificateLogin (answers the session token, which the Rutoken decrypts), GetMessageList,
 * GetMessage/&lt;id&gt; (a zip container: card.xml, the document and its signature), GetMyAccountInfo,
 * SendMessage/&lt;name&gt; (keeps the posted container), GetContactListUpdates, AcceptContact and
 * RejectContact. Calls without the session token in Assistant-key are answered with API error 1201.
 * It serves one incoming UPD (flow "flow-1", document "doc-1") from the supplier 2AL-SUPPLIER to 2AL-OWN.
 * Point the EDO settings url at getBaseUrl(). Start: java -cp ... taxcom.TaxcomStandIn [port] (default 8104).
 */
public class TaxcomStandIn {

	public static final String TOKEN = "standin-session-token";
	private static final Charset CP1251 = Charset.forName("windows-1251");

	private final HttpServer server;
	/** Posted containers by name. */
	private final Map<String, byte[]> sent = new ConcurrentHashMap<>();
	private final List<String> contactCalls = new CopyOnWriteArrayList<>();

	public TaxcomStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public Map<String, byte[]> getSent() {
		return sent;
	}

	public List<String> getContactCalls() {
		return contactCalls;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring(1);
		byte[] body = ex.getRequestBody().readAllBytes();
		// Any login body gets the same plain token, since the certificate sent with it is never
		// read.
		if (path.equals("CertificateLogin")) {
			reply(ex, 200, TOKEN.getBytes(StandardCharsets.US_ASCII));
			return;
		}
		if (!TOKEN.equals(ex.getRequestHeaders().getFirst("Assistant-key"))) {
			reply(ex, 401, "{\"ApiErrorCode\":1201,\"CommonDescription\":\"Unauthorized\",\"StatusCode\":401}".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String query = ex.getRequestURI().getQuery();
		// The query is ignored and the list is always marked IsLast with both times set to now, so
		// every poll returns the same document again.
		if (path.equals("GetMessageList")) {
			String now = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
			reply(ex, 200, ("<ContainerDescription IsLast=\"true\" RequestDateTime=\"" + now + "\" LastRecordDateTime=\"" + now + "\">"
					+ "<DocFlow Id=\"flow-1\"><Documents><Document ReglamentCode=\"Invoice\" TransactionCode=\"Invoice\">"
					+ "<Definition><Identifiers InternalId=\"doc-1\"/><Type Name=\"ExpInvoiceAndPrimaryAccountingDocumentVendor\"/></Definition>"
					+ "</Document></Documents></DocFlow></ContainerDescription>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("GetMessage/doc-1")) {
			reply(ex, 200, invoiceContainer());
		} else if (path.equals("GetMyAccountInfo")) {
			reply(ex, 200, ("<AccountInfo TaxcomId=\"2AL-OWN\"><ClientData><UL OrganizationName=\"ООО Магазин\" Inn=\"7701234567\" Kpp=\"770101001\"/></ClientData>"
					+ "<EmployeeInfo Position=\"Директор\"><Name LastName=\"Петров\" FirstName=\"Пётр\" MiddleName=\"Петрович\"/></EmployeeInfo></AccountInfo>")
					.getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("SendMessage/")) {
			sent.put(path.substring("SendMessage/".length()), body);
			reply(ex, 200, new byte[0]);
		} else if (path.equals("GetContactListUpdates")) {
			reply(ex, 200, ("<Contacts><Contact EDXClientId=\"2AL-SUPPLIER\" Name=\"ООО Поставщик\" Inn=\"7707654321\" Kpp=\"770701001\">"
					+ "<State Code=\"Incoming\"/></Contact></Contacts>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("AcceptContact") || path.equals("RejectContact")) {
			contactCalls.add(path + "?" + query);
			reply(ex, 200, new byte[0]);
		} else {
			reply(ex, 404, "{\"ApiErrorCode\":404,\"CommonDescription\":\"Not found\",\"StatusCode\":404}".getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The supplier's UPD as the operator delivers it. */
	private static byte[] invoiceContainer() throws IOException {
		String date = LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
		String upd = "<?xml version=\"1.0\" encoding=\"windows-1251\"?>"
				+ "<Файл ИдФайл=\"ON_NSCHFDOPPR_2AL-OWN_2AL-SUPPLIER_1\" ВерсФорм=\"5.01\"><СвУчДокОбор ИдОтпр=\"2AL-SUPPLIER\" ИдПол=\"2AL-OWN\">"
				+ "<СвОЭДОтпр НаимОрг=\"ООО Такском\" ИННЮЛ=\"7704211201\" ИдЭДО=\"2AL\"/></СвУчДокОбор>"
				+ "<Документ КНД=\"1115131\" Функция=\"СЧФДОП\"><СвСчФакт НомерСчФ=\"17\" ДатаСчФ=\"" + date + "\">"
				+ "<СвПрод><ИдСв><СвЮЛУч НаимОрг=\"ООО Поставщик\" ИННЮЛ=\"7707654321\" КПП=\"770701001\"/></ИдСв></СвПрод></СвСчФакт>"
				+ "<ТаблСчФакт><СведТов НомСтр=\"1\" НаимТов=\"Спички\" КолТов=\"5\" ЦенаТов=\"10\" СтТовУчНал=\"50\"/></ТаблСчФакт></Документ></Файл>";
		String card = "<Card><Identifiers InternalId=\"doc-1\"/><Type Name=\"ExpInvoiceAndPrimaryAccountingDocumentVendor\"/>"
				+ "<Sender><Abonent Id=\"2AL-SUPPLIER\"/></Sender><Receiver><Abonent Id=\"2AL-OWN\"/></Receiver></Card>";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(baos)) {
			entry(zip, "card.xml", card.getBytes(CP1251));
			entry(zip, "ON_NSCHFDOPPR_2AL-OWN_2AL-SUPPLIER_1.xml", upd.getBytes(CP1251));
			entry(zip, "ON_NSCHFDOPPR_2AL-OWN_2AL-SUPPLIER_1.sig", "U1VQUExJRVItU0lHTkFUVVJF".getBytes(StandardCharsets.US_ASCII));
		}
		return baos.toByteArray();
	}

	private static void entry(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		TaxcomStandIn standIn = new TaxcomStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8104);
		System.out.println("Taxcom stand-in " + standIn.getBaseUrl());
		Thread.currentThread().join();
	}
}
