package ru.vallera.pos.check;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Transient;

/**
 * A cash-in or cash-out document; the amount is in kopecks.
 */
@Entity
public abstract class MoneyEntity extends DocumentEntity {
	private static final long serialVersionUID = 1L;

	@Column(name = "value")
	private Long value;

	/** The document is printed on paper (the fiscal data is sent either way); not stored. */
	@Transient
	private boolean printDocument = true;

	/** Cash in the drawer before this document, in kopecks; not stored. */
	@Transient
	private long wasBefore;

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public boolean isPrintDocument() {
		return printDocument;
	}

	public void setPrintDocument(boolean printDocument) {
		this.printDocument = printDocument;
	}

	public long getWasBefore() {
		return wasBefore;
	}

	public void setWasBefore(long wasBefore) {
		this.wasBefore = wasBefore;
	}
}
