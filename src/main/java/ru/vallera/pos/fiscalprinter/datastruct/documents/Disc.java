package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;

/**
 * A discount printed on a receipt: its name, kind and value (hundredths of a percent or kopecks).
 */
public class Disc implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final DiscType type;
	private final long value;

	public Disc(String name, DiscType type, long value) {
		this.name = name;
		this.type = type;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public DiscType getType() {
		return type;
	}

	public long getValue() {
		return value;
	}
}
