/*
 * Keeps a product group as a node in a chain that links upward through superGroup, together with
 * the restrictions attached to that group.
 */
package ru.vallera.loyal.product;

import java.util.Set;

/**
 * A product group with its parent group and its sale restrictions.
 */
public class LoyalGroupEntity {

	private String code;
	/**
	 * Links only to the parent, so higher groups are reached by calling getSuperGroup again on
	 * each parent.
	 */
	private LoyalGroupEntity superGroup;
	/**
	 * Raw element type, so restrictions with any value type share one set.
	 */
	private Set<LoyalBaseRestrictionEntity> saleRestrictions;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public LoyalGroupEntity getSuperGroup() {
		return superGroup;
	}

	public void setSuperGroup(LoyalGroupEntity superGroup) {
		this.superGroup = superGroup;
	}

	public Set<LoyalBaseRestrictionEntity> getSaleRestrictions() {
		return saleRestrictions;
	}

	public void setSaleRestrictions(Set<LoyalBaseRestrictionEntity> saleRestrictions) {
		this.saleRestrictions = saleRestrictions;
	}
}
