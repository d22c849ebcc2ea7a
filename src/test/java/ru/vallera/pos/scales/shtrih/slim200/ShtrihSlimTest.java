package ru.vallera.pos.scales.shtrih.slim200;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import pty.PseudoTerminal;
import ru.vallera.pos.scales.WeightInfo;
import ru.vallera.pos.scales.exception.ScalesErrorException;

/**
 * Weighing on Shtrih Slim 200 scales (Shtrih POS protocol) through a peer on a pseudo-terminal that
 * answers as the scales do. Tare and zero are the scales' own buttons (the plugin is not
 * interactive): the tare taken there shows in the channel state.
 */
class ShtrihSlimTest {

	/**
	 * The scales: NAK to ENQ; to a frame (STX, length, command, data, LRC) ACK and the answer for
	 * channel 1: its number (EAh), its minimal weight (E8h) or its state (3Ah).
	 */
	static class ShtrihPeer extends Thread {
		volatile int state;
		volatile int weight;
		volatile int tare;
		final int minWeight = 40;
		private final InputStream in;
		private final OutputStream out;

		ShtrihPeer(PseudoTerminal line) {
			in = line.getInputStream();
			out = line.getOutputStream();
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				for (int b; (b = in.read()) >= 0; ) {
					if (b == 0x05) {
						out.write(0x15);
					} else if (b == 0x02) {
						int length = in.read();
						int command = in.read();
						in.readNBytes(length);
						out.write(0x06);
						out.write(switch (command) {
							case 0xEA -> frame(0xEA, 0, 1);
							case 0xE8 -> frame(0xE8, 0, 0, 0, 0, 0, 15000, 15000 >> 8, minWeight, minWeight >> 8);
							default -> frame(0x3A, 0, state, state >> 8, weight, weight >> 8, weight >> 16,
									weight >> 24, tare, tare >> 8);
						});
					}
				}
			} catch (IOException ignored) {
			}
		}

		private static byte[] frame(int... body) {
			byte[] frame = new byte[body.length + 3];
			frame[0] = 0x02;
			frame[1] = (byte) body.length;
			int lrc = body.length;
			for (int i = 0; i < body.length; i++) {
				frame[i + 2] = (byte) body[i];
				lrc ^= body[i] & 0xFF;
			}
			frame[frame.length - 1] = (byte) lrc;
			return frame;
		}
	}

	private PseudoTerminal line;
	private ShtrihPeer peer;
	private final ShtrihSlim scales = new ShtrihSlim();

	@BeforeEach
	void connect() throws Exception {
		line = new PseudoTerminal();
		peer = new ShtrihPeer(line);
		peer.start();
		assertTrue(scales.search(s -> {}, List.of(line.getPort())));
		scales.setPort(line.getPort());
		scales.start();
	}

	@AfterEach
	void disconnect() {
		scales.stop();
		line.close();
	}

	@Test
	void weighsNetOfTheTareTakenOnTheScales() {
		peer.state = 0b11000; // stable, tare present
		peer.weight = 1250;
		peer.tare = 200;
		WeightInfo weight = scales.getWeight();
		assertEquals(1250, weight.getWeight());
		assertTrue(weight.isStable());
		assertFalse(scales.isInteractive());
	}

	@Test
	void overloadIsAnErrorOfTheScales() {
		peer.state = 1 << 6;
		assertThrows(ScalesErrorException.class, scales::getWeight);
	}
}
