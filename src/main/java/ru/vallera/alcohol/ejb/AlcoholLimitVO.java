/*
 * Carries one alcohol sale limit: its guid and name, the time-of-day and date bounds, a minimum
 * price per liter, an alcohol percent and a day of week. It has getters only. Every field has an
 * object type, so any field may be null.
 */
package ru.vallera.alcohol.ejb;

import java.math.BigDecimal;
import java.util.Date;

/**
 * An alcohol sale limit as the central server sends it.
 */
public class AlcoholLimitVO {

	private String guid;
	private String name;
	private Date timeFrom;
	private Date timeTo;
	private Date dateFrom;
	private Date dateTo;
	private Long minLiterPrice;
	private BigDecimal alcoholPercent;
	private Short dayOfWeek;

	public String getGuid() {
		return guid;
	}

	public String getName() {
		return name;
	}

	public Date getTimeFrom() {
		return timeFrom;
	}

	public Date getTimeTo() {
		return timeTo;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateTo() {
		return dateTo;
	}

	public Long getMinLiterPrice() {
		return minLiterPrice;
	}

	public BigDecimal getAlcoholPercent() {
		return alcoholPercent;
	}

	public Short getDayOfWeek() {
		return dayOfWeek;
	}
}
