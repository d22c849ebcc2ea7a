package ru.cynelin.edo;

/**
 * The kind of a scanned marking code, as ParsedExciseBarcode recognises it.
 */
public enum MarkCodeType {
	UNKNOWN(false),
	EAN8(false),
	EAN13(false),
	FURS(true),
	DataMatrix(true);

	private final boolean serial;

	MarkCodeType(boolean serial) {
		this.serial = serial;
	}

	/** The code names one unit (it carries a serial number), not a kind of goods. */
	public boolean isSerial() {
		return serial;
	}
}
