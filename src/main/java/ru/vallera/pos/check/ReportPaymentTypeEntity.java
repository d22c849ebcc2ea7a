/*
 * Keeps the count and summed amount of one payment type, sale or refund, within a shift report in
 * CH_ReportPaymentType under a composite key that already holds the report id.
 */
package ru.vallera.pos.check;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Count and sum of one payment type in a shift report.
 */
@Entity
@Table(name = "CH_ReportPaymentType")
public class ReportPaymentTypeEntity implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	@EmbeddedId
	private ReportPaymentTypeEntityPK id;

	/**
	 * Read-only because id_report is also a column of the embedded key, and only one writable
	 * mapping of a column is allowed; the id therefore goes through the key.
	 */
	@ManyToOne
	@JoinColumn(name = "id_report", insertable = false, updatable = false)
	private ReportShiftEntity report;

	@Column(name = "pcount")
	private int pCount;

	@Column(name = "psumm")
	private long pSumm;

	public ReportPaymentTypeEntity() {
	}

	/**
	 * Registers the new line in the report's map under its key.
	 */
	public ReportPaymentTypeEntity(ReportPaymentTypeEntityPK id, ReportShiftEntity report) {
		this.id = id;
		this.report = report;
		// Requires the report's paymentsTypes map to be non-null, and a second line with an equal
		// key replaces the first in that map.
		report.getPaymentsTypes().put(id, this);
	}

	public int getPCount() {
		return pCount;
	}

	public void setPCount(int pCount) {
		this.pCount = pCount;
	}

	public long getPSumm() {
		return pSumm;
	}

	public void setPSumm(long pSumm) {
		this.pSumm = pSumm;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
