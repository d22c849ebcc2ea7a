package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A discount of an advertising action on the whole check: the sum of its shares over the positions.
 */
public class AdvertisingAction4Purchase {

	private final String actionGuid;
	private final String actionName;
	private long discountValue;
	/** position number -> that position's share of the discount */
	private final Map<Long, Long> positions = new LinkedHashMap<>();

	public AdvertisingAction4Purchase(String actionGuid, String actionName, long discountValue, long positionNumber) {
		this.actionGuid = actionGuid;
		this.actionName = actionName;
		addDiscountPosition(discountValue, positionNumber);
	}

	public void addDiscountPosition(long discountValue, long positionNumber) {
		this.discountValue += discountValue;
		positions.merge(positionNumber, discountValue, Long::sum);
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
}
