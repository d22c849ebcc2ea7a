/*
 * Holds the three results of a registration or FN closing document, filled through setters that
 * return this so calls can be chained.
 */
package ru.vallera.pos.fiscalprinter;

import java.time.LocalDateTime;

/**
 * Number, fiscal sign and time of a registration (or FN closing) document.
 */
public class FiscalRegistrationData {

	private Long fiscalDocumentNumber;
	private String fiscalDocumentSign;
	private LocalDateTime registrationDateTime;

	public Long getFiscalDocumentNumber() {
		return fiscalDocumentNumber;
	}

	public FiscalRegistrationData setFiscalDocumentNumber(Long fiscalDocumentNumber) {
		this.fiscalDocumentNumber = fiscalDocumentNumber;
		return this;
	}

	public String getFiscalDocumentSign() {
		return fiscalDocumentSign;
	}

	public FiscalRegistrationData setFiscalDocumentSign(String fiscalDocumentSign) {
		this.fiscalDocumentSign = fiscalDocumentSign;
		return this;
	}

	public LocalDateTime getRegistrationDateTime() {
		return registrationDateTime;
	}

	public FiscalRegistrationData setRegistrationDateTime(LocalDateTime registrationDateTime) {
		this.registrationDateTime = registrationDateTime;
		return this;
	}

	public boolean isEmpty() {
		// True only when all three fields are null. Setting any one of them, for example just a
		// document number, makes the data non-empty.
		return fiscalDocumentNumber == null && fiscalDocumentSign == null && registrationDateTime == null;
	}
}
