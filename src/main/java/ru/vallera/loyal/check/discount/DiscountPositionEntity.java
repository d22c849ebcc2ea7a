/*
 * Adds to a discount the quantity it covers and the batch it sits in, so code can go from a
 * discount back to its position's batch.
 */
package ru.vallera.loyal.check.discount;

import ru.vallera.discounts.ActionType;

/**
 * A discount on count units of a position.
 */
public class DiscountPositionEntity extends DiscountEntity {
	private static final long serialVersionUID = 1L;

	/**
	 * Quantity in thousandths; PurchaseUtils.getPositionFreeDiscountsCount subtracts it from the
	 * position count, treating null as 0.
	 */
	private Long count;
	private ActionType actionType;
	/**
	 * Transient, so it is null after deserialization until the discount is added to a batch again.
	 */
	private transient DiscountBatchEntity discountBatch;
	private String discountFullId;

	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public ActionType getActionType() {
		return actionType;
	}

	public void setActionType(ActionType actionType) {
		this.actionType = actionType;
	}

	public DiscountBatchEntity getDiscountBatch() {
		return discountBatch;
	}

	public void setDiscountBatch(DiscountBatchEntity discountBatch) {
		this.discountBatch = discountBatch;
	}

	public String getDiscountFullId() {
		return discountFullId;
	}

	public void setDiscountFullId(String discountFullId) {
		this.discountFullId = discountFullId;
	}

	/**
	 * A copy not bound to a batch.
	 */
	public DiscountPositionEntity cloneLight() {
		DiscountPositionEntity result = (DiscountPositionEntity) super.clone();
		// Cleared so the copy is not linked to the original's batch until addPositionDiscount
		// binds it to its own.
		result.discountBatch = null;
		return result;
	}

	@Override
	public String toString() {
		return super.toString() + "[count=" + count + ", actionType=" + actionType + "]";
	}
}
