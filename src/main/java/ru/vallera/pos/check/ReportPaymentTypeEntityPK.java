/*
 * Composite key of a shift report's payment line, whose equals and hashCode cover all three fields
 * so it can serve both as the embedded id and as the key of the report's paymentsTypes map.
 */
package ru.vallera.pos.check;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Key of a shift report's payment line: the report, the payment type and sale (true) or refund.
 */
@Embeddable
public class ReportPaymentTypeEntityPK implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "id_report")
	private Long reportId;

	@Column(name = "payment_type", length = 40)
	private String paymentType;

	/**
	 * Keeps the sale line and the refund line of one payment type in one report apart.
	 */
	@Column(name = "sale")
	private boolean sale;

	public ReportPaymentTypeEntityPK() {
	}

	public ReportPaymentTypeEntityPK(Long reportId, String paymentType, boolean sale) {
		this.reportId = reportId;
		this.paymentType = paymentType;
		this.sale = sale;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof is also false for null, so equals(null) returns false.
		if (!(o instanceof ReportPaymentTypeEntityPK)) {
			return false;
		}
		ReportPaymentTypeEntityPK pk = (ReportPaymentTypeEntityPK) o;
		// Objects.equals counts two null ids as equal, so keys built before the report has an id
		// still match each other.
		return sale == pk.sale && Objects.equals(reportId, pk.reportId) && Objects.equals(paymentType, pk.paymentType);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, as HashMap lookups require.
		return Objects.hash(reportId, paymentType, sale);
	}
}
