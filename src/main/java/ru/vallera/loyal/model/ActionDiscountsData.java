/*
 * Pairs an action, by guid or by index, with the discount it gives and its settings, so candidate
 * actions can be sorted.
 */
package ru.vallera.loyal.model;

import ru.vallera.discounts.ActionType;

/**
 * The discount an action gives, to choose between actions. Naturally ordered by the discount,
 * biggest first (then by index).
 */
public class ActionDiscountsData implements Comparable<ActionDiscountsData> {

	private String guid;
	/**
	 * Zero when built from a guid, so guid-built entries with equal discounts compare as 0.
	 */
	private long index;
	private long discount;
	private boolean worksAnyTime;
	private double priority;
	private ActionType actionType;
	private boolean purchaseDiscount;

	public ActionDiscountsData(String guid, long discount) {
		this.guid = guid;
		this.discount = discount;
	}

	public ActionDiscountsData(long index, long discount) {
		this.index = index;
		this.discount = discount;
	}

	public String getGuid() {
		return guid;
	}

	public long getIndex() {
		return index;
	}

	public long getDiscount() {
		return discount;
	}

	public void setDiscount(long discount) {
		this.discount = discount;
	}

	public boolean getWorksAnyTime() {
		return worksAnyTime;
	}

	public void setWorksAnyTime(boolean worksAnyTime) {
		this.worksAnyTime = worksAnyTime;
	}

	public double getPriority() {
		return priority;
	}

	public void setPriority(double priority) {
		this.priority = priority;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public boolean getPurchaseDiscount() {
		return purchaseDiscount;
	}

	public void setPurchaseDiscount(boolean purchaseDiscount) {
		this.purchaseDiscount = purchaseDiscount;
	}

	@Override
	public int compareTo(ActionDiscountsData o) {
		// Arguments are swapped to sort descending: for discounts 500 and 300, comparing the 500
		// entry to the 300 one gives Long.compare(300, 500) = -1, so 500 comes first. Equal
		// discounts fall back to the lower index first. worksAnyTime, priority, actionType and
		// purchaseDiscount play no part in the order.
		int result = Long.compare(o.discount, discount);
		return result != 0 ? result : Long.compare(index, o.index);
	}

	@Override
	public String toString() {
		return "ActionDiscountsData[guid=" + guid + ", index=" + index + ", discount=" + discount + "]";
	}
}
