/*
 * Carries the url and sign of an EGAIS slip with the receipt number, and takes the creation date
 * and the cashier from the purchase while it is built.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.Date;

import ru.vallera.pos.check.PurchaseEntity;

/**
 * The EGAIS slip of a receipt with alcohol: the link and sign the EGAIS transport returned.
 */
public class EgaisDocument extends FiscalDocument implements ServiceDocument {

	private static final long serialVersionUID = 1L;

	private final String url;
	private final String sign;
	private final Long checkNum;
	private final Date date;

	public EgaisDocument(String url, String sign, PurchaseEntity purchase, Long checkNum) {
		this.url = url;
		this.sign = sign;
		this.checkNum = checkNum;
		// purchase must not be null; its date is read here, once.
		this.date = purchase.getDateCreate();
		// Without a session no cashier is set, and getCashier returns null.
		if (purchase.getSession() != null) {
			setCashier(new Cashier(purchase.getSession().getUser()));
		}
	}

	public String getUrl() {
		return url;
	}

	public String getSign() {
		return sign;
	}

	public Long getCheckNum() {
		return checkNum;
	}

	public Date getDate() {
		return date;
	}
}
