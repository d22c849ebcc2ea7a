package ru.vallera.pos.scales.cas.ad;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the answer of CAS ER/AD scales to DC1: SOH STX, state ('S' stable, 'U' unstable, 'F'
 * overload), sign (' ' or '-'), six weight characters, two unit characters ("kg", " g"), BCC and
 * ETX (the EOT that ends it is cut off by the reader).
 */
class Parser {

	private static final int STX = 0x02;

	private Parser() {
	}

	static WeightData parse(int[] rawData) {
		int start = 0;
		while (start < rawData.length && rawData[start] != STX) {
			start++;
		}
		if (rawData.length - start < 11) {
			throw new IllegalArgumentException("Wrong weight frame");
		}
		char state = (char) rawData[start + 1];
		char sign = (char) rawData[start + 2];
		return WeightData.of(text(rawData, start + 3, 6).trim(), text(rawData, start + 9, 2).trim(),
				state == 'S', state == 'F', sign == '-');
	}

	private static String text(int[] data, int from, int length) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + length; i++) {
			sb.append((char) data[i]);
		}
		return StringUtils.defaultString(sb.toString());
	}
}
