/*
 * MassaKPeer subclasses SerialPortAdapter and answers within the calling thread. Bytes written to
 * its output stream accumulate until a whole frame is in, and then the reply frame is queued for
 * the input stream the driver reads. Replies derive from load, tare and zero as on real scales, so
 * a reply is ready as soon as the last request byte is written. The tests check weighing, tare and
 * zero, and a ScalesException naming the →0← button when zeroing is refused.
 */
package ru.vallera.pos.scales.massak.protocol100;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesException;
import ru.vallera.pos.utils.SerialPortAdapter;

/**
 * Weighing, tare and zero on Massa-K scales (protocol 100) through a peer on the port that answers
 * as the scales do.
 */
class MassaKProtocol100Test {

	/**
	 * The scales: a load (grams) on the platform, a tare and a zero point.
	 */
	static class MassaKPeer extends SerialPortAdapter {
		int load;
		int tare;
		int zero;
		boolean zeroSupported = true;
		private final Deque<Byte> answer = new ArrayDeque<>();

		@Override
		public void openPort() {
			in = new InputStream() {
				@Override
				public int available() {
					synchronized (answer) {
						return answer.size();
					}
				}

				@Override
				public int read() {
					synchronized (answer) {
						// Returns -1 when no reply is queued, otherwise the next byte as 0–255.
						return answer.isEmpty() ? -1 : answer.poll() & 0xFF;
					}
				}
			};
			out = new OutputStream() {
				private final ByteArrayOutputStream request = new ByteArrayOutputStream();

				@Override
				public void write(int b) {
					request.write(b);
					byte[] r = request.toByteArray();
					// A frame is complete at 5 header bytes + body length (byte 3) + 2 CRC bytes;
					// only the low length byte is used. A 5-byte body completes at the 12th byte,
					// and the body without CRC is answered.
					if (r.length >= 5 && r.length == 5 + (r[3] & 0xFF) + 2) {
						request.reset();
						answer(Arrays.copyOfRange(r, 5, r.length - 2));
					}
				}
			};
		}

		@Override
		public boolean isConnected() {
			return in != null;
		}

		@Override
		public void close() {
			closeStreams();
		}

		private void answer(byte[] command) {
			ByteBuffer data = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
			switch (command[0]) {
				// The net weight is load - zero - tare; the bytes after the weight are 1, 1, a
				// byte set when tare is non-zero, a byte set when net is zero, then the tare.
				case 0x23 -> data.put((byte) 0x24).putInt(load - zero - tare).put((byte) 1).put((byte) 1)
						.put((byte) (tare != 0 ? 1 : 0)).put((byte) (load - zero - tare == 0 ? 1 : 0)).putInt(tare);
				case (byte) 0xA3 -> {
					int given = ByteBuffer.wrap(command, 1, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
					// A tare of 0 takes the present load above zero: load 1500 with zero 0 gives
					// tare 1500.
					tare = given == 0 ? load - zero : given;
					data.put((byte) 0x12);
				}
				case 0x72 -> {
					if (zeroSupported) {
						zero = load;
						data.put((byte) 0x27);
					} else {
						// The refusal the second test expects to surface as a ScalesException that
						// asks for the →0← button.
						data.put((byte) 0xF0);
					}
				}
				default -> data.put((byte) 0xF0);
			}
			byte[] payload = Arrays.copyOf(data.array(), data.position());
			ByteBuffer frame = ByteBuffer.allocate(payload.length + 7).order(ByteOrder.LITTLE_ENDIAN)
					.put(Commands.HEADER).putShort((short) payload.length).put(payload).putShort(ScalesUtils.calcCRC(payload));
			// Locked on the same deque that available and read lock.
			synchronized (answer) {
				for (byte b : frame.array()) {
					answer.add(b);
				}
			}
		}
	}

	/**
	 * JUnit builds a new instance for each test method, so each test gets a fresh peer and driver.
	 */
	private final MassaKPeer peer = new MassaKPeer();
	private final MassaKProtocol100 scales = new MassaKProtocol100();

	{
		scales.setSerialPortAdapter(peer);
	}

	@Test
	void weighTareAndZero() {
		peer.load = 1500;
		WeightInfo weight = scales.getWeight();
		assertEquals(1500, weight.getWeight());
		assertTrue(weight.isStable());

		// With load 1500 the peer takes tare 1500, so the weight reads 0, tare is flagged and the
		// tare weight is 1500.
		scales.setTare(0);
		weight = scales.getWeight();
		assertEquals(0, weight.getWeight());
		assertTrue(weight.isTare());
		assertEquals(1500, weight.getTareWeight());

		peer.tare = 0;
		// With load 20 and tare cleared, setZero sets zero to 20, so the net weight is 0 and the
		// zero flag is set.
		peer.load = 20;
		scales.setZero();
		assertTrue(scales.getWeight().isZero());
	}

	@Test
	void zeroNotSupportedAsksForTheButton() {
		peer.zeroSupported = false;
		ScalesException e = assertThrows(ScalesException.class, scales::setZero);
		assertTrue(e.getMessage().contains("→0←"), e.getMessage());
	}
}
