package ru.vallera.discounts;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * Work period of an action: from start (inclusive) till finish (exclusive); a missing side is open.
 */
@Embeddable
public class TimestampPeriodEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	@Column(name = "work_period_start")
	private Date start;

	@Column(name = "work_period_finish")
	private Date finish;

	public Date getStart() {
		return start;
	}

	public void setStart(Date start) {
		this.start = start;
	}

	public Date getFinish() {
		return finish;
	}

	public void setFinish(Date finish) {
		this.finish = finish;
	}
}
