package ru.vallera.viki.gwt.core.client.dto;

import java.util.Date;

/**
 * Row of the purchase search table; date and number order the rows.
 */
public class PurchaseSearchItem extends TableItem {

	private Date date;
	private Long number;

	public PurchaseSearchItem() {
	}

	public PurchaseSearchItem(String id) {
		super(id);
	}

	public Date getDate() {
		return date;
	}

	public PurchaseSearchItem setDate(Date date) {
		this.date = date;
		return this;
	}

	public Long getNumber() {
		return number;
	}

	public PurchaseSearchItem setNumber(Long number) {
		this.number = number;
		return this;
	}
}
