/*
 * Holds one sale restriction as plain fields behind getters and setters, with the value's type
 * fixed by each subclass. A restriction refers to a product and to a group through two separate
 * fields, and the class itself enforces no relation between them or between the start and end of
 * its period.
 */
package ru.vallera.loyal.product;

import java.util.Date;

/**
 * A sale restriction of a product or a group (table loy_cg_sale_restrictions), in force from
 * sinceDate/sinceTime till tillDate/tillTime on the days of daysMask (bit 0 = Monday).
 *
 * @param <T> type of the restriction value
 */
public abstract class LoyalBaseRestrictionEntity<T> {

	private String code;
	private boolean deleted;
	private Date sinceDate;
	/**
	 * The time of day is kept as its own Date, apart from sinceDate, and this class never combines
	 * the two.
	 */
	private Date sinceTime;
	private Date tillDate;
	private Date tillTime;
	/**
	 * Boxed, so it may be null as well as a mask. With bit 0 for Monday, a mask of 5 (binary 101)
	 * marks Monday and Wednesday.
	 */
	private Short daysMask;
	/**
	 * Set for a restriction on a product, while group is set for a restriction on a group.
	 */
	private LoyalProductEntity product;
	private LoyalGroupEntity group;
	/**
	 * Its type comes from the subclass: Double for the max discount share, Long kopecks for the
	 * min price.
	 */
	private T value;

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Date getSinceDate() {
		return sinceDate;
	}

	public void setSinceDate(Date sinceDate) {
		this.sinceDate = sinceDate;
	}

	public Date getSinceTime() {
		return sinceTime;
	}

	public void setSinceTime(Date sinceTime) {
		this.sinceTime = sinceTime;
	}

	public Date getTillDate() {
		return tillDate;
	}

	public void setTillDate(Date tillDate) {
		this.tillDate = tillDate;
	}

	public Date getTillTime() {
		return tillTime;
	}

	public void setTillTime(Date tillTime) {
		this.tillTime = tillTime;
	}

	public Short getDaysMask() {
		return daysMask;
	}

	public void setDaysMask(Short daysMask) {
		this.daysMask = daysMask;
	}

	public LoyalProductEntity getProduct() {
		return product;
	}

	public void setProduct(LoyalProductEntity product) {
		this.product = product;
	}

	public LoyalGroupEntity getGroup() {
		return group;
	}

	public void setGroup(LoyalGroupEntity group) {
		this.group = group;
	}
}
