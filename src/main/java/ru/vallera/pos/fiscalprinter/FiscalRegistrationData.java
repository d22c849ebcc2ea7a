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

	public void setFiscalDocumentNumber(Long fiscalDocumentNumber) {
		this.fiscalDocumentNumber = fiscalDocumentNumber;
	}

	public String getFiscalDocumentSign() {
		return fiscalDocumentSign;
	}

	public void setFiscalDocumentSign(String fiscalDocumentSign) {
		this.fiscalDocumentSign = fiscalDocumentSign;
	}

	public LocalDateTime getRegistrationDateTime() {
		return registrationDateTime;
	}

	public void setRegistrationDateTime(LocalDateTime registrationDateTime) {
		this.registrationDateTime = registrationDateTime;
	}

	public boolean isEmpty() {
		return fiscalDocumentNumber == null && fiscalDocumentSign == null && registrationDateTime == null;
	}
}
