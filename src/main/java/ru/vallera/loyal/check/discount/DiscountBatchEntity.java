/*
 * Groups the discounts of one position; Position.addPositionDiscount appends to this list and
 * points each discount back at the batch.
 */
package ru.vallera.loyal.check.discount;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The discounts of one position and their total, in kopecks.
 */
public class DiscountBatchEntity implements Serializable {
	private static final long serialVersionUID = 1L;

	private List<DiscountPositionEntity> discounts = new ArrayList<>();
	/**
	 * Set from outside, not summed from the discounts here; Position.cloneWithDisc copies it to
	 * the cloned batch.
	 */
	private long discountValue;

	public List<DiscountPositionEntity> getDiscounts() {
		return discounts;
	}

	public void setDiscounts(List<DiscountPositionEntity> discounts) {
		this.discounts = discounts;
	}

	public long getDiscountValue() {
		return discountValue;
	}

	public void setDiscountValue(long discountValue) {
		this.discountValue = discountValue;
	}

	@Override
	public String toString() {
		return "DiscountBatch[value=" + discountValue + ", discounts=" + discounts + "]";
	}
}
