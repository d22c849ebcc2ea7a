/*
 * Hands out the one shared logger named "common" for callers across packages.
 */
package ru.vallera.pos.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonLogger {

	private static final Logger COMMON = LoggerFactory.getLogger("common");

	public static Logger getCommonLogger() {
		return COMMON;
	}
}
