/*
 * FormatPeer runs on one end of a PseudoTerminal, reading Massa-K protocol-100 frames and writing
 * replies built from its load, tare and zero fields, while CynelinFormat opens the other end by
 * port name. The peer must be started before search, which must recognise it from its name and
 * metrological parameters; weighing, tare and zero then move the peer's fields. With parameters
 * turned off, search must fail.
 */
package ru.vallera.pos.scales.cynelin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import pty.PseudoTerminal;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.massak.protocol100.Commands;
import ru.vallera.pos.scales.massak.protocol100.ScalesUtils;

/**
 * Weighing, tare and zero on "Format" scales (Massa-K protocol 100) through a peer on a
 * pseudo-terminal that answers as the scales do.
 */
class CynelinFormatTest {

	/**
	 * The scales: a load (grams) on the platform, a tare and a zero point; their name and, unless
	 * told otherwise, their metrological parameters.
	 */
	static class FormatPeer extends Thread {
		/**
		 * The test thread writes load while the peer thread reads it.
		 */
		volatile int load;
		int tare;
		int zero;
		boolean parameters = true;
		private final InputStream in;
		private final OutputStream out;

		FormatPeer(PseudoTerminal line) {
			in = line.getInputStream();
			out = line.getOutputStream();
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				while (true) {
					// The header is 5 bytes, with the body length in bytes 3–4 low byte first; a
					// short read means the line closed, which ends the thread.
					byte[] header = in.readNBytes(5);
					if (header.length < 5) {
						return;
					}
					int length = (header[3] & 0xFF) | (header[4] & 0xFF) << 8;
					byte[] command = in.readNBytes(length + 2);
					// The 2 CRC bytes after the body are read but dropped, and only the body is
					// answered.
					out.write(answer(Arrays.copyOf(command, length)));
				}
			} catch (IOException ignored) {
			}
		}

		private byte[] answer(byte[] command) {
			ByteBuffer data = ByteBuffer.allocate(128).order(ByteOrder.LITTLE_ENDIAN);
			// The net weight, e.g. load 1500 with tare 1500 and zero 0 gives 0.
			int net = load - zero - tare;
			switch (command[0]) {
				// 0x20 gets 0x21, an int 7 and the name encoded in CP1251.
				case 0x20 -> data.put((byte) 0x21).putInt(7).put("Формат".getBytes(Charset.forName("CP1251")));
				// 0x75 gets 0x76 and the parameter text, or 0xF0 with nothing after it when
				// parameters is false, which the second test relies on.
				case 0x75 -> data.put(parameters ? (byte) 0x76 : (byte) 0xF0).put(parameters
						? "Max 15\r\nMin 0.04\r\ne=5\r\nT=6\r\nFix=0\r\nCode=1\r\nV1.0\r\n1A2B".getBytes() : new byte[0]);
				// 0x23 gets 0x24, the net weight as an int, bytes 1 and 1, a byte set when tare is
				// non-zero, a byte set when net is zero, then the tare.
				case 0x23 -> data.put((byte) 0x24).putInt(net).put((byte) 1).put((byte) 1)
						.put((byte) (tare != 0 ? 1 : 0)).put((byte) (net == 0 ? 1 : 0)).putInt(tare);
				case (byte) 0xA3 -> {
					int given = ByteBuffer.wrap(command, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
					// A given tare of 0 means take the present load above zero: with load 1500 and
					// zero 0 the tare is 1500 and the net weight becomes 0.
					tare = given == 0 ? load - zero : given;
					data.put((byte) 0x12);
				}
				case 0x72 -> {
					// The zero point becomes the present load, so the net weight drops to 0 minus
					// any tare.
					zero = load;
					data.put((byte) 0x27);
				}
				default -> data.put((byte) 0xF0);
			}
			byte[] payload = Arrays.copyOf(data.array(), data.position());
			// The 7 extra bytes are the header, 2 length bytes and 2 CRC bytes, with the length
			// and CRC written low byte first.
			return ByteBuffer.allocate(payload.length + 7).order(ByteOrder.LITTLE_ENDIAN).put(Commands.HEADER)
					.putShort((short) payload.length).put(payload).putShort(ScalesUtils.calcCRC(payload)).array();
		}
	}

	@Test
	void weighTareAndZero() throws Exception {
		try (PseudoTerminal line = new PseudoTerminal()) {
			FormatPeer peer = new FormatPeer(line);
			peer.start();
			CynelinFormat scales = new CynelinFormat();
			// The port list holds only the peer's line, and progress messages are ignored.
			assertTrue(scales.search(s -> {}, List.of(line.getPort())));
			scales.setPort(line.getPort());
			scales.start();

			peer.load = 1500;
			WeightInfo weight = scales.getWeight();
			assertEquals(1500, weight.getWeight());
			assertTrue(weight.isStable());

			// The peer takes tare 1500 from load 1500, so the weight reads 0 with tare flagged and
			// a tare weight of 1500.
			scales.setTare(0);
			weight = scales.getWeight();
			assertEquals(0, weight.getWeight());
			assertTrue(weight.isTare());
			assertEquals(1500, weight.getTareWeight());

			// The tare is cleared directly on the peer; with load 20, setZero moves the zero point
			// to 20, so the net weight is 0 and the zero flag is set.
			peer.tare = 0;
			peer.load = 20;
			scales.setZero();
			assertTrue(scales.getWeight().isZero());
			scales.stop();
		}
	}

	@Test
	void scalesWithoutMetrologicalDataAreNotFormat() throws Exception {
		try (PseudoTerminal line = new PseudoTerminal()) {
			FormatPeer peer = new FormatPeer(line);
			// Set before start, which makes the write visible to the peer thread although the
			// field is not volatile.
			peer.parameters = false;
			peer.start();
			assertFalse(new CynelinFormat().search(s -> {}, List.of(line.getPort())));
		}
	}
}
