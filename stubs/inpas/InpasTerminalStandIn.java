package inpas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;

import pty.PseudoTerminal;

/**
 * STAND-IN for an Inpas SmartSale / Gazprom SP30 bank terminal on a serial line (051_bank,
 * BankSmartSaleImpl / BankGazPromSP30Impl through COMPortConnector). Opens a pseudo-terminal
 * (stubs/pty) whose port side the cash opens as the terminal's COM port, and speaks the terminal's
 * framing: STX, 2-byte little-endian length, fields, 2-byte CRC; every frame is confirmed with ACK
 * (the cash's ACK and EOT after an answer are skipped). The fields are "number (1 byte), length
 * (2 bytes LE), cp1251 text", as FieldCollection writes them.
 * Every operation is approved: the answer repeats amount, operation code and cash transaction id
 * and adds an authorization code, RRN, masked card, terminal id, status 1 and a slip (print data,
 * field 90).
 * Run: java -cp <class path> inpas.InpasTerminalStandIn   (prints the port to give the cash)
 */
public class InpasTerminalStandIn {

	private static final Charset CP1251 = Charset.forName("cp1251");
	private static final int STX = 0x02;
	private static final int ACK = 0x06;
	private static long counter;

	public static void main(String[] args) throws IOException {
		try (PseudoTerminal line = new PseudoTerminal()) {
			System.out.println(line.getPort());
			serve(line.getInputStream(), line.getOutputStream());
		}
	}

	/**
	 * Opens the line and answers on it in the background; returns the port the cash opens.
	 */
	public static String start() throws IOException {
		PseudoTerminal line = new PseudoTerminal();
		Thread thread = new Thread(() -> {
			try {
				serve(line.getInputStream(), line.getOutputStream());
			} catch (IOException e) {
				System.out.println("Line closed: " + e.getMessage());
			}
		}, "inpas-terminal");
		thread.setDaemon(true);
		thread.start();
		return line.getPort();
	}

	private static void serve(InputStream in, OutputStream out) throws IOException {
		while (true) {
			int c = in.read();
			if (c < 0) {
				return;
			}
			if (c != STX) {
				continue;
			}
			int len = in.read() | in.read() << 8;
			byte[] data = in.readNBytes(len);
			in.readNBytes(2);
			out.write(ACK);
			Map<Integer, String> request = parse(data);
			System.out.println("<-- " + request);
			Map<Integer, String> answer = answer(request);
			System.out.println("--> " + answer);
			out.write(frame(fields(answer)));
			out.flush();
		}
	}

	private static Map<Integer, String> parse(byte[] data) {
		Map<Integer, String> fields = new LinkedHashMap<>();
		for (int p = 0; p + 3 <= data.length; ) {
			int number = data[p] & 0xFF;
			int len = (data[p + 1] & 0xFF) | (data[p + 2] & 0xFF) << 8;
			fields.put(number, new String(data, p + 3, Math.min(len, data.length - p - 3), CP1251));
			p += 3 + len;
		}
		return fields;
	}

	private static Map<Integer, String> answer(Map<Integer, String> request) {
		counter++;
		String amount = request.getOrDefault(0, "0");
		long kopecks = Long.parseLong(amount);
		Map<Integer, String> answer = new LinkedHashMap<>();
		answer.put(0, amount);
		answer.put(10, "************4242");
		answer.put(13, String.format("%06d", counter));
		answer.put(14, String.format("%012d", counter));
		answer.put(15, "00");
		answer.put(19, "ОДОБРЕНО");
		answer.put(23, String.valueOf(counter));
		answer.put(25, request.getOrDefault(25, "1"));
		answer.put(26, request.getOrDefault(26, "0"));
		answer.put(27, "00700091");
		answer.put(39, "1");
		String slip = String.format("INPAS\nОПЕРАЦИЯ %s\nСУММА: %d.%02d\nОДОБРЕНО", answer.get(25), kopecks / 100, kopecks % 100);
		answer.put(90, "1^slip^" + slip + "~2^slip^" + slip);
		return answer;
	}

	private static byte[] fields(Map<Integer, String> fields) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		fields.forEach((number, value) -> {
			byte[] bytes = value.getBytes(CP1251);
			out.write(number);
			out.write(bytes.length);
			out.write(bytes.length >> 8);
			out.writeBytes(bytes);
		});
		return out.toByteArray();
	}

	private static byte[] frame(byte[] data) {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		packet.write(STX);
		packet.write(data.length);
		packet.write(data.length >> 8);
		packet.writeBytes(data);
		short crc = crc(packet.toByteArray());
		packet.write(crc);
		packet.write(crc >> 8);
		return packet.toByteArray();
	}

	/**
	 * The terminal's CRC over STX, the length and the data (the same sum the cash desk computes).
	 */
	private static short crc(byte[] data) {
		short s = 0;
		for (byte b : data) {
			for (int j = 0; j < 8; j++) {
				int bit16 = ((b & 0x80) != 0) == ((s & 0x8000) != 0) ? 0 : 1;
				int bit15 = (bit16 != 0) == ((s & 0x4000) != 0) ? 0 : 1;
				int bit2 = (bit16 != 0) == ((s & 0x0002) != 0) ? 0 : 1;
				s <<= 1;
				b <<= 1;
				s |= bit16;
				s = (short) (bit2 != 0 ? s | 0x0004 : s & 0xFFFB);
				s = (short) (bit15 != 0 ? s | 0x8000 : s & 0x7FFF);
			}
		}
		return Short.reverseBytes(s);
	}
}
