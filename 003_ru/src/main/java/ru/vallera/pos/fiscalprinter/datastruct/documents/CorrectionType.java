/*
 * Lists the two kinds of correction, each with a readable description and a numeric code that
 * getMercuryId returns: 0 for SELF and 1 for ORDER.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

public enum CorrectionType {
	/**
	 * Самостоятельная коррекция
	 */
	SELF("Самостоятельная", 0),

	/**
	 * Ввод коррекции по предписанию
	 */
	ORDER("По предписанию", 1);

	private final String description;
	private final int mercuryId;

	CorrectionType(String description, int mercuryId) {
		this.description = description;
		this.mercuryId = mercuryId;
	}

	public String getDescription() {return description;}

	public int getMercuryId() {return mercuryId;}
}
