package ru.vallera.pos.scales.shtrih.slim200;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Answers of Shtrih scales (POS protocol): STX, length, command, error code, data, LRC (XOR of
 * length, command and the rest). Numbers are little-endian.
 */
class Parser {

	private static final int STX = 0x02;

	private Parser() {
	}

	/**
	 * @param channelSettings the channel the weight belongs to (its weights are in grams too)
	 */
	static WeightData parseWeight(int[] buffer, ChannelSettingsData channelSettings) {
		int[] frame = frame(buffer, 0x3A);
		if (frame[3] != 0) {
			return new WeightData(frame[3], 0, 0, 0);
		}
		return new WeightData(0, number(frame, 4, 2), number(frame, 6, 4), (short) number(frame, 10, 2));
	}

	static int parseChannel(int[] buffer) {
		return frame(buffer, 0xEA)[4];
	}

	static ChannelSettingsData parseChannelSettings(int[] buffer) {
		return new ChannelSettingsData(number(frame(buffer, 0xE8), 10, 2));
	}

	/**
	 * LRC of length bytes from the given index.
	 */
	static int calcCRC(byte[] data, int from, int length) {
		int crc = 0;
		for (int i = from; i < from + length; i++) {
			crc ^= data[i] & 0xFF;
		}
		return crc;
	}

	static String intArray2String(int[] data) {
		return data == null ? "[null]" : Arrays.stream(data).mapToObj(b -> String.format("%02X", b & 0xFF)).collect(Collectors.joining(" ", "[", "]"));
	}

	/**
	 * The answer to the command, from its STX; checked for length, command and LRC.
	 */
	private static int[] frame(int[] buffer, int command) {
		int start = 0;
		while (start < buffer.length && buffer[start] != STX) {
			start++;
		}
		if (buffer.length - start < 5 || buffer.length - start < buffer[start + 1] + 3) {
			throw new IllegalArgumentException("Short answer " + intArray2String(buffer));
		}
		int[] frame = Arrays.copyOfRange(buffer, start, start + buffer[start + 1] + 3);
		int crc = 0;
		for (int i = 1; i < frame.length - 1; i++) {
			crc ^= frame[i];
		}
		if (frame[2] != command || crc != frame[frame.length - 1]) {
			throw new IllegalArgumentException("Wrong answer " + intArray2String(buffer));
		}
		return frame;
	}

	private static int number(int[] frame, int from, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = (value << 8) | (frame[from + i] & 0xFF);
		}
		return value;
	}
}
