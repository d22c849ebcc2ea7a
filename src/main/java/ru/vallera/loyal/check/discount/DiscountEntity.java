/*
 * Common fields of purchase and position discounts: the action guid and plugin number that gave
 * the discount, its type, the given value and the calculated kopecks, the card and a description.
 * Subclasses use the shared clone to copy a discount onto another purchase or position.
 */
package ru.vallera.loyal.check.discount;

import java.io.Serializable;

/**
 * A discount given by a plugin of an advertising action. value is what the action gives (a sum in
 * kopecks, a percent in hundredths, a price), valueCalculated the discount in kopecks it came to.
 */
public abstract class DiscountEntity implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private String advertisingActionGUID;
	private Long pluginNumber;
	private DiscountType type;
	private Long value;
	/**
	 * Null or zero means the discount gave nothing; PurchaseUtils.removeEmptyDiscounts drops such
	 * discounts.
	 */
	private Long valueCalculated;
	private String cardNumber;
	private String description;

	public String getAdvertisingActionGUID() {
		return advertisingActionGUID;
	}

	public void setAdvertisingActionGUID(String advertisingActionGUID) {
		this.advertisingActionGUID = advertisingActionGUID;
	}

	public Long getPluginNumber() {
		return pluginNumber;
	}

	public void setPluginNumber(Long pluginNumber) {
		this.pluginNumber = pluginNumber;
	}

	public DiscountType getType() {
		return type;
	}

	public void setType(DiscountType type) {
		this.type = type;
	}

	public Long getValue() {
		return value;
	}

	public void setValue(Long value) {
		this.value = value;
	}

	public Long getValueCalculated() {
		return valueCalculated;
	}

	public void setValueCalculated(Long valueCalculated) {
		this.valueCalculated = valueCalculated;
	}

	public String getCardNumber() {
		return cardNumber;
	}

	public void setCardNumber(String cardNumber) {
		this.cardNumber = cardNumber;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	protected DiscountEntity clone() {
		try {
			// A field-by-field copy; the fields are strings, boxed numbers and an enum, none of
			// which can change, so the copy can be edited without touching the original.
			return (DiscountEntity) super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen while the class implements Cloneable.
			throw new IllegalStateException(e);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[action=" + advertisingActionGUID + ", plugin=" + pluginNumber + ", type=" + type
				+ ", value=" + value + ", calculated=" + valueCalculated + "]";
	}
}
