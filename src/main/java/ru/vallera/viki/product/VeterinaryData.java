package ru.vallera.viki.product;

import java.time.LocalDate;

/**
 * The veterinary accompanying document of a marked good (kind, number, date), sent with the mark
 * code check to the fiscal storage.
 */
public class VeterinaryData {
	private final VeterinaryDocumentType type;
	private final String number;
	private final LocalDate date;

	public VeterinaryData(VeterinaryDocumentType type, String number, LocalDate date) {
		this.type = type;
		this.number = number;
		this.date = date;
	}

	public VeterinaryDocumentType getType() {
		return type;
	}

	public String getNumber() {
		return number;
	}

	public LocalDate getDate() {
		return date;
	}
}
