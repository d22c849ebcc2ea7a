package ru.vallera.loyal.check;

import java.io.Serializable;

import ru.vallera.loyal.check.discount.DiscountType;

/**
 * The customer of the purchase and the discount the customer has (a percent in hundredths or a sum
 * in kopecks).
 */
public class Customer implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean loyal;
	private Long discount;
	private DiscountType discountType;

	public boolean isLoyal() {
		return loyal;
	}

	public void setLoyal(boolean loyal) {
		this.loyal = loyal;
	}

	public Long getDiscount() {
		return discount;
	}

	public void setDiscount(Long discount) {
		this.discount = discount;
	}

	public DiscountType getDiscountType() {
		return discountType;
	}

	public void setDiscountType(DiscountType discountType) {
		this.discountType = discountType;
	}
}
