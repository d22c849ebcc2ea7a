package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * A discount of an advertising action on one position of a check.
 */
public class AdvertisingAction4Position {

	private final String actionGuid;
	private final String actionName;
	private final long discountValue;
	private final long positionNumber;
	private long count;

	public AdvertisingAction4Position(String actionGuid, String actionName, long discountValue, long positionNumber) {
		this.actionGuid = actionGuid;
		this.actionName = actionName;
		this.discountValue = discountValue;
		this.positionNumber = positionNumber;
	}

	public String getActionGuid() {
		return actionGuid;
	}

	public String getActionName() {
		return actionName;
	}

	public long getDiscountValue() {
		return discountValue;
	}

	public long getPositionNumber() {
		return positionNumber;
	}

	/**
	 * @param count quantity of the position the discount is given on, in thousandths
	 */
	public void setCount(long count) {
		this.count = count;
	}
}
