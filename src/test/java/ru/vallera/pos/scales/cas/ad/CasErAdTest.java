/*
 * CasScalesPeer subclasses the jssc SerialPort and replaces port I/O with an in-memory queue. Each
 * byte written queues the scales' reply, and getInputBufferBytesCount and readIntArray hand that
 * reply to CasErAd. The tests read a stable weight in grams and check that state F raises
 * ScalesErrorException.
 */
package ru.vallera.pos.scales.cas.ad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.Deque;

import jssc.SerialPort;

import org.junit.jupiter.api.Test;

import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesErrorException;

/**
 * Weighing on CAS ER/AD scales through a peer on the serial port that answers as the scales do.
 */
class CasErAdTest {

	/**
	 * The scales: ACK to ENQ, then to DC1 the weight frame given (SOH STX state sign weight unit
	 * BCC ETX EOT).
	 */
	static class CasScalesPeer extends SerialPort {
		/**
		 * The text part of the weight frame, e.g. "S" + " " + " 1.250" + "kg".
		 */
		private final String frame;
		/**
		 * Reply bytes waiting for the driver; the synchronized methods guard it between writes and
		 * reads.
		 */
		private final Deque<Integer> output = new ArrayDeque<>();
		private boolean opened;

		CasScalesPeer(String state, String sign, String weight) {
			super("/dev/ttyCAS");
			this.frame = state + sign + weight + "kg";
		}

		@Override
		public boolean openPort() {
			// Assigns and returns true, so the port reports as open until closePort.
			return opened = true;
		}

		@Override
		public boolean isOpened() {
			return opened;
		}

		@Override
		public boolean closePort() {
			opened = false;
			return true;
		}

		@Override
		public boolean setParams(int baudRate, int dataBits, int stopBits, int parity) {
			return true;
		}

		@Override
		public boolean purgePort(int flags) {
			// Purging drops any reply not yet read.
			output.clear();
			return true;
		}

		@Override
		public synchronized boolean writeByte(byte b) {
			// ENQ (0x05) gets ACK (0x06), and DC1 (0x11) gets the whole weight frame; any other
			// byte gets no reply.
			if (b == 0x05) {
				output.add(0x06);
			} else if (b == 0x11) {
				output.add(0x01);
				output.add(0x02);
				frame.chars().forEach(output::add);
				output.add(0x00);
				output.add(0x03);
				output.add(0x04);
			}
			return true;
		}

		@Override
		public synchronized int getInputBufferBytesCount() {
			return output.size();
		}

		@Override
		public synchronized int[] readIntArray() {
			// Hands over every queued byte at once and empties the queue, so the next read sees
			// only newer replies.
			int[] bytes = output.stream().mapToInt(Integer::intValue).toArray();
			output.clear();
			return bytes;
		}
	}

	private static CasErAd scales(CasScalesPeer peer) {
		CasErAd scales = new CasErAd();
		// The port name matches the peer's, and the injected peer is used instead of a real port.
		scales.setPort("/dev/ttyCAS");
		scales.setPortAdapter(peer);
		return scales;
	}

	@Test
	void weighsStableWeightInGrams() {
		// " 1.250" kg must come out as 1250 grams.
		WeightInfo weight = scales(new CasScalesPeer("S", " ", " 1.250")).getWeight();
		assertEquals(1250, weight.getWeight());
		assertTrue(weight.isStable());
	}

	@Test
	void overloadIsAnErrorOfTheScales() {
		CasErAd scales = scales(new CasScalesPeer("F", " ", "99.999"));
		assertThrows(ScalesErrorException.class, scales::getWeight);
	}
}
