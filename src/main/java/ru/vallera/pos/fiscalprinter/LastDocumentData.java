/*
 * Holds the number and fiscal sign of the last closed document; each setter returns this, so both
 * values can be filled in one chained call.
 */
package ru.vallera.pos.fiscalprinter;

/**
 * Number and fiscal sign of the last fiscal document the device closed.
 */
public class LastDocumentData {

	/**
	 * Boxed, so a number that was never set stays null rather than reading as zero.
	 */
	private Long fiscalDocumentNumber;
	private String fiscalDocumentSign;

	public Long getFiscalDocumentNumber() {
		return fiscalDocumentNumber;
	}

	public LastDocumentData setFiscalDocumentNumber(Long fiscalDocumentNumber) {
		this.fiscalDocumentNumber = fiscalDocumentNumber;
		return this;
	}

	public String getFiscalDocumentSign() {
		return fiscalDocumentSign;
	}

	public LastDocumentData setFiscalDocumentSign(String fiscalDocumentSign) {
		this.fiscalDocumentSign = fiscalDocumentSign;
		return this;
	}
}
