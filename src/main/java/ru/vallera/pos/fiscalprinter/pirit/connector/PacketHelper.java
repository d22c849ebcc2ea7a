package ru.vallera.pos.fiscalprinter.pirit.connector;

import java.time.format.DateTimeFormatter;

/**
 * Formats of the Pirit protocol: dates and times as digits, command codes and checksums as two
 * hex characters.
 */
public final class PacketHelper {

	public static final DateTimeFormatter DATE_PATTERN = DateTimeFormatter.ofPattern("ddMMyy");
	public static final DateTimeFormatter DATE8_PATTERN = DateTimeFormatter.ofPattern("ddMMyyyy");
	public static final DateTimeFormatter TIME_PATTERN = DateTimeFormatter.ofPattern("HHmmss");
	public static final DateTimeFormatter DATE_TIME_PATTERN = DateTimeFormatter.ofPattern("ddMMyyHHmmss");

	private PacketHelper() {
	}

	/**
	 * Two upper-case hex digits of the low byte: 10 gives "0A".
	 */
	public static String formatToHex(int value) {
		return String.format("%02X", value & 0xFF);
	}

	public static String formatToHex(char value) {
		return formatToHex((int) value);
	}
}
