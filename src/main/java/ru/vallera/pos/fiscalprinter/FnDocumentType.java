/*
 * Maps fiscal storage document codes to kinds, and ofCode is the lookup.
 */
package ru.vallera.pos.fiscalprinter;

import java.util.Arrays;

/**
 * Kinds of fiscal documents in the fiscal storage, by their FFD code.
 */
public enum FnDocumentType {
	UNKNOWN(0),
	REGISTRATION(1),
	OPEN_SHIFT(2),
	RECEIPT(3),
	BSO(4),
	CLOSE_SHIFT(5),
	CLOSE_FN(6),
	REREGISTRATION(11),
	CURRENT_STATE_REPORT(21),
	CORRECTION_RECEIPT(31),
	CORRECTION_BSO(41);

	private final int code;

	FnDocumentType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean isCorrection() {
		return this == CORRECTION_RECEIPT || this == CORRECTION_BSO;
	}

	public static FnDocumentType ofCode(int code) {
		// A code with no constant, such as 7, gives UNKNOWN, the same kind as code 0.
		return Arrays.stream(values()).filter(t -> t.code == code).findFirst().orElse(UNKNOWN);
	}
}
