package ru.vallera.pos.utils;

import java.util.UUID;

/**
 * Identifiers of records made on this cash.
 */
public class GuidUtils {

	/** A random positive long; 0 stays free to mean "not stored yet". */
	public static long generateGuid() {
		long guid;
		do {
			guid = UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE;
		} while (guid == 0);
		return guid;
	}
}
