package ru.vallera.pos.fiscalprinter;

/**
 * How a marking code is checked with the marking system (OISM); the mode is the device's code.
 */
public enum ValidateInOISMMode {
	STANDARD_CHECK(0),
	NOT_CHECK(1);

	private final int mode;

	ValidateInOISMMode(int mode) {
		this.mode = mode;
	}

	public int getMode() {
		return mode;
	}
}
