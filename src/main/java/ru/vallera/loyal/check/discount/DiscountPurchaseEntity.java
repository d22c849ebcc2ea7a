package ru.vallera.loyal.check.discount;

/**
 * A discount on the whole purchase; the calculation distributes it over the positions.
 */
public class DiscountPurchaseEntity extends DiscountEntity {
	private static final long serialVersionUID = 1L;

	@Override
	public DiscountPurchaseEntity clone() {
		return (DiscountPurchaseEntity) super.clone();
	}
}
