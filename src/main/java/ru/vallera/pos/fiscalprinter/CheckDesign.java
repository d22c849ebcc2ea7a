package ru.vallera.pos.fiscalprinter;

import ru.vallera.viki.lang.V;

/**
 * Receipt layouts the printer can print; the number is the device's code.
 */
public enum CheckDesign {
	STANDARD(0),
	EXTENDED(1),
	EXTRA_COMPACT(2);

	private final long number;

	CheckDesign(long number) {
		this.number = number;
	}

	public long getNumber() {
		return number;
	}

	public String getName() {
		return V.L("CheckDesign." + name());
	}

	public String getDescription() {
		return V.L("CheckDesign." + name() + ".Description");
	}

	/**
	 * An unknown code gives STANDARD.
	 */
	public static CheckDesign ofNumber(long number) {
		for (CheckDesign d : values()) {
			if (d.number == number) {
				return d;
			}
		}
		return STANDARD;
	}
}
