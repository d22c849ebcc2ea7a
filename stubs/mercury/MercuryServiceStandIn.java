/*
 * A loopback TCP server that plays one fiscal register, answering on a daemon thread and serving
 * one connection at a time. Each request is a 4-byte big-endian length followed by that many bytes
 * of JSON, and the reply is framed the same way. answer() runs under the object's lock, so it and
 * the synchronized getters read consistent state. It records each command name, including rejected
 * ones, and requires the key from the latest OpenSession before any command other than
 * GetDriverInfo, ClosePorts or OpenSession. It tracks the shift, the open check, cash and the
 * document number. close() closes the listening socket and the current connection, then waits up
 * to five seconds for the serving thread.
 */
package mercury;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * STAND-IN for the Mercury fiscal driver service (Windows service VT_inecrman, 079_mercury
 * MercuryConnector): a JSON-over-TCP peer on 127.0.0.1:50009 (port argument). Frames are a 4-byte
 * big-endian length and that many UTF-8 bytes of JSON, both ways. It keeps one register's state: a
 * session key, the shift, the open check, the cash in the drawer and the fiscal document counter.
 * Session commands with a key other than the current session's get result 3001; a check outside an
 * open shift gets 66, a second open check 72. Every document is accepted.
 * Run: java -cp target/classes:... mercury.MercuryServiceStandIn [port]
 */
public class MercuryServiceStandIn implements AutoCloseable {

	private static final ObjectMapper MAPPER = new ObjectMapper();

	private final ServerSocket server;
	private final Thread thread;
	private volatile Socket connection;
	/** Commands received, in order. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	private String sessionKey;
	private int sessions;
	private boolean shiftOpen;
	private long shiftNum;
	private boolean checkOpen;
	private int checkType;
	private long checkNum;
	private long cash;
	private long docNum;

	public MercuryServiceStandIn(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 5);
		thread = new Thread(this::acceptLoop, "mercury-stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 50009;
		new MercuryServiceStandIn(port);
		System.out.println("Mercury driver service stand-in on 127.0.0.1:" + port);
		Thread.currentThread().join();
	}

	public synchronized boolean isShiftOpen() {
		return shiftOpen;
	}

	public synchronized long getCash() {
		return cash;
	}

	public synchronized long getDocNum() {
		return docNum;
	}

	private void acceptLoop() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				connection = socket;
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				while (true) {
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					byte[] answer = MAPPER.writeValueAsBytes(answer(MAPPER.readTree(data)));
					out.write(ByteBuffer.allocate(4 + answer.length).putInt(answer.length).put(answer).array());
					out.flush();
				}
			} catch (IOException e) {
				// connection closed: wait for the next one
			}
		}
	}

	private synchronized ObjectNode answer(JsonNode request) {
		String command = request.path("command").asText();
		commands.add(command);
		ObjectNode r = MAPPER.createObjectNode();
		switch (command) {
			case "GetDriverInfo":
				r.put("driverVer", "1.0.0").put("protocolVer", "1.0").put("driverBaseVer", "1");
				return ok(r);
			case "ClosePorts":
				sessionKey = null;
				return ok(r);
			case "OpenSession":
				sessionKey = "session-" + System.identityHashCode(this) + "-" + (++sessions);
				return ok(r.put("sessionKey", sessionKey));
			default:
				break;
		}
		if (sessionKey == null || !sessionKey.equals(request.path("sessionKey").asText())) {
			return error(r, 3001, "Сессия не открыта");
		}
		switch (command) {
			case "GetStatus":
				r.put("dateTime", now()).put("paperPresence", true);
				r.putObject("shiftInfo").put("num", shiftNum).put("isOpen", shiftOpen).put("is24Expired", false).put("cash", cash);
				r.putObject("checkInfo").put("isOpen", checkOpen);
				ObjectNode fn = r.putObject("fnInfo").put("fnNum", "9999078900001234").put("status", 2);
				fn.putObject("lastDoc").put("num", docNum).put("dateTime", now());
				fn.putObject("unsignedDocs").put("qty", 0);
				return ok(r);
			case "GetCommonInfo":
				r.put("kktNum", "00000000000001").put("model", "Меркурий-185Ф").put("programVer", "1.0.0").put("ffdKktVer", "1.0.5");
				r.putArray("cpl").add(48).add(24);
				return ok(r);
			case "GetRegistrationInfo":
				r.put("registered", true);
				ObjectNode reg = r.putObject("regInfo").put("dateTime", now());
				reg.putObject("owner").put("name", "ООО Ромашка").put("inn", "7700000000");
				reg.putObject("kkt").put("regNum", "0000000001012345").put("address", "Москва").putObject("mode");
				reg.putObject("ofd").put("name", "ОФД").put("inn", "7704211201").put("url", "127.0.0.1").put("port", 7777);
				reg.putArray("taxSystem").add(0);
				return ok(r);
			case "OpenShift":
				if (shiftOpen) {
					return error(r, 65, "Смена уже открыта");
				}
				shiftOpen = true;
				shiftNum++;
				docNum++;
				return ok(r);
			case "CloseShift":
				if (!shiftOpen) {
					return error(r, 66, "Смена не открыта");
				}
				if (checkOpen) {
					return error(r, 72, "У вас уже открыт документ");
				}
				shiftOpen = false;
				docNum++;
				return ok(r);
			case "OpenCheck":
				if (!shiftOpen) {
					return error(r, 66, "Смена не открыта");
				}
				if (checkOpen) {
					return error(r, 72, "У вас уже открыт документ");
				}
				checkOpen = true;
				checkType = request.path("checkType").asInt();
				return ok(r.put("checkNum", ++checkNum));
			case "AddGoods":
				return checkOpen ? ok(r) : error(r, 73, "Документ не открыт");
			case "CloseCheck":
				if (!checkOpen) {
					return error(r, 73, "Документ не открыт");
				}
				checkOpen = false;
				long paid = request.path("payment").path("cash").asLong();
				// check types 1 and 4 take money in, 2 and 3 (refunds, outflow) give it back
				cash += checkType == 2 || checkType == 3 ? -paid : paid;
				docNum++;
				return ok(r.put("fiscalDocNum", docNum).put("fiscalSign", String.valueOf(1000000000L + docNum)).put("dateTime", now()));
			case "ResetCheck":
				checkOpen = false;
				return ok(r);
			case "BringMoney":
			case "WithdrawMoney":
				if (!shiftOpen) {
					return error(r, 66, "Смена не открыта");
				}
				cash += ("BringMoney".equals(command) ? 1 : -1) * request.path("sum").asLong();
				return ok(r);
			case "RegisterKKT":
			case "ReregisterKKT":
			case "CloseFN":
				docNum++;
				return ok(r.put("fiscalDocNum", docNum).put("fiscalSign", String.valueOf(1000000000L + docNum)));
			case "PrintText":
			case "PrintBarCode":
			case "PrintEgaisSlip":
			case "PrintReport":
			case "OpenBox":
				return ok(r);
			default:
				return error(r, 1, "Неизвестная команда " + command);
		}
	}

	private static String now() {
		return LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString();
	}

	private static ObjectNode ok(ObjectNode r) {
		return r.put("result", 0).put("description", "Ошибок нет");
	}

	private static ObjectNode error(ObjectNode r, int code, String description) {
		return r.put("result", code).put("description", description);
	}

	@Override
	public void close() throws IOException {
		server.close();
		if (connection != null) {
			connection.close();
		}
		try {
			// the port is free once the serving thread has left accept() or its connection
			thread.join(5000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
