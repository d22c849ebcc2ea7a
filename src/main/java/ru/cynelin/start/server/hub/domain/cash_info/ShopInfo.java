/*
 * Carries the hub's shop data as a mutable bean whose setters return this for chaining, e.g. new
 * ShopInfo().setShopName(n).setInn(i); fields never set stay null.
 */
package ru.cynelin.start.server.hub.domain.cash_info;

/**
 * The shop the register works in, as the hub knows it.
 */
public class ShopInfo {
	private String shopName;
	/**
	 * The shop has two address fields, address and realAddress, and they are set independently;
	 * neither is derived from the other.
	 */
	private String address;
	/**
	 * INN and KPP are kept as strings, so leading zeros are preserved.
	 */
	private String inn;
	private String kpp;
	private String legalName;
	private String realAddress;

	public String getShopName() {
		return shopName;
	}

	public ShopInfo setShopName(String shopName) {
		this.shopName = shopName;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public ShopInfo setAddress(String address) {
		this.address = address;
		return this;
	}

	public String getInn() {
		return inn;
	}

	public ShopInfo setInn(String inn) {
		this.inn = inn;
		return this;
	}

	public String getKpp() {
		return kpp;
	}

	public ShopInfo setKpp(String kpp) {
		this.kpp = kpp;
		return this;
	}

	public String getLegalName() {
		return legalName;
	}

	public ShopInfo setLegalName(String legalName) {
		this.legalName = legalName;
		return this;
	}

	public String getRealAddress() {
		return realAddress;
	}

	public ShopInfo setRealAddress(String realAddress) {
		this.realAddress = realAddress;
		return this;
	}
}
