/*
 * Extends FiscalDocument with a check number, a tax mode, a POS id, and a fiscal document number
 * and sign. The tax mode starts at TaxMode.DEFAULT, while the check number and POS id start at
 * zero and the number and sign start at null. The fiscal document number is a boxed Long, so an
 * unset number stays distinct from zero. Setters return this for chaining, except setPosId.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import ru.vallera.pos.fiscalprinter.TaxMode;

/**
 * Базовый фискальный документ.
 */
public class BaseFiscalDocument extends FiscalDocument {
    /**
     * The fixed serialVersionUID keeps serialized instances readable across builds while the
     * fields stay compatible.
     */
    private static final long serialVersionUID = 1417455919614877382L;

    private long checkNumber;
    private TaxMode taxMode = TaxMode.DEFAULT;

    private long posId;

    private Long fiscalDocumentNumber;
    private String fiscalDocumentSign;

    public long getCheckNumber() {
	return checkNumber;
    }

    public BaseFiscalDocument setCheckNumber(long checkNumber) {
	this.checkNumber = checkNumber;
	return this;
    }

    public TaxMode getTaxMode() {
	return taxMode;
    }

    public BaseFiscalDocument setTaxMode(TaxMode taxMode) {
	this.taxMode = taxMode;
	return this;
    }

    public long getPosId() {
	return posId;
    }

    public void setPosId(long posId) {
	this.posId = posId;
    }

    public Long getFiscalDocumentNumber() {
	return fiscalDocumentNumber;
    }

    public BaseFiscalDocument setFiscalDocumentNumber(Long fiscalDocumentNumber) {
	this.fiscalDocumentNumber = fiscalDocumentNumber;
	return this;
    }

    public String getFiscalDocumentSign() {
	return fiscalDocumentSign;
    }

    public BaseFiscalDocument setFiscalDocumentSign(String fiscalDocumentSign) {
	this.fiscalDocumentSign = fiscalDocumentSign;
	return this;
    }

}
