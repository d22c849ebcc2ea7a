package ru.vallera.pos.catalog;

/**
 * Settings of a product type read from config/plugins/goods-*-config.xml.
 */
public class ProductType {

	private String productTypeClass;

	private Boolean isDiscountApplicable = true;

	/**
	 * A product of this type is sold alone: no other position in the same check.
	 */
	private boolean onlyMeInCheck;

	public String getProductTypeClass() {
		return productTypeClass;
	}

	public void setProductTypeClass(String productTypeClass) {
		this.productTypeClass = productTypeClass;
	}

	public Boolean getIsDiscountApplicable() {
		return isDiscountApplicable;
	}

	public boolean isDiscountApplicable() {
		return !Boolean.FALSE.equals(isDiscountApplicable);
	}

	public void setIsDiscountApplicable(Boolean isDiscountApplicable) {
		this.isDiscountApplicable = isDiscountApplicable;
	}

	public boolean getOnlyMeInCheck() {
		return onlyMeInCheck;
	}

	public void setOnlyMeInCheck(boolean onlyMeInCheck) {
		this.onlyMeInCheck = onlyMeInCheck;
	}
}
