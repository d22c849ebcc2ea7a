package ru.vallera.pos.fiscalprinter;

import ru.vallera.viki.lang.V;

/**
 * How full the device's memory of marking code check results is.
 */
public enum OISMMemoryStatus {
	LESS_THEN_50,
	FROM_50_TO_80,
	FROM_80_TO_90,
	OVERLOAD;

	/**
	 * The device's code is the index; an unknown code counts as OVERLOAD.
	 */
	public static OISMMemoryStatus parse(int code) {
		return code >= 0 && code < values().length ? values()[code] : OVERLOAD;
	}

	public String getDialogMessage() {
		return V.L("OISM.MemoryStatus." + name());
	}
}
