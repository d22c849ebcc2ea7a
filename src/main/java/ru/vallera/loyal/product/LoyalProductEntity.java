/*
 * Holds a product's data for the loyalty calculation as plain mutable fields. The product links to
 * its direct group, and the rest of the group chain is reached from there. It also carries its own
 * restriction set apart from the groups' sets.
 */
package ru.vallera.loyal.product;

import java.util.Set;

import ru.vallera.pos.catalog.ProductType;

/**
 * A product as the loyalty calculation sees it: marking, group chain and sale restrictions.
 */
public class LoyalProductEntity {

	private String markingOfTheGood;
	private String name;
	private String pluginFullClassName;
	private String remoteId;
	/**
	 * Primitive, so it reads 0.0 until it is set.
	 */
	private double precision;
	/**
	 * Only the direct group. Parent groups come through LoyalGroupEntity.getSuperGroup.
	 */
	private LoyalGroupEntity group;
	/**
	 * Raw element type, so min price and max discount restrictions share one set.
	 */
	private Set<LoyalBaseRestrictionEntity> saleRestrictions;
	/**
	 * Starts as a new ProductType rather than null, so getProductType returns an object unless
	 * setProductType is given null.
	 */
	private ProductType productType = new ProductType();

	public String getMarkingOfTheGood() {
		return markingOfTheGood;
	}

	public void setMarkingOfTheGood(String markingOfTheGood) {
		this.markingOfTheGood = markingOfTheGood;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPluginFullClassName() {
		return pluginFullClassName;
	}

	public void setPluginFullClassName(String pluginFullClassName) {
		this.pluginFullClassName = pluginFullClassName;
	}

	public String getRemoteId() {
		return remoteId;
	}

	public void setRemoteId(String remoteId) {
		this.remoteId = remoteId;
	}

	public double getPrecision() {
		return precision;
	}

	public void setPrecision(double precision) {
		this.precision = precision;
	}

	public LoyalGroupEntity getGroup() {
		return group;
	}

	public void setGroup(LoyalGroupEntity group) {
		this.group = group;
	}

	public Set<LoyalBaseRestrictionEntity> getSaleRestrictions() {
		return saleRestrictions;
	}

	public void setSaleRestrictions(Set<LoyalBaseRestrictionEntity> saleRestrictions) {
		this.saleRestrictions = saleRestrictions;
	}

	public ProductType getProductType() {
		return productType;
	}

	public void setProductType(ProductType productType) {
		this.productType = productType;
	}
}
