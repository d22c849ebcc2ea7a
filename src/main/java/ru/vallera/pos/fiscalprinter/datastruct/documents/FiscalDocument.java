package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A document printed through the fiscal printer: the shop requisites, the cashier, the shift, and the
 * values a print template reads ({@link #getMap()}).
 */
public class FiscalDocument implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Template values by lower-case key; subclasses add their own.
	 */
	protected final Map<String, Object> map = new HashMap<>();

	private Cashier cashier;
	private long cashNumber;
	private Long shiftNum;
	private String fiscalNum;
	private String shopName;
	private String shopOrganization;
	private String shopAddress;
	private String shopINN;
	private String shopKpp;

	public Cashier getCashier() {
		return cashier;
	}

	public FiscalDocument setCashier(Cashier cashier) {
		this.cashier = cashier;
		return this;
	}

	public long getCashNumber() {
		return cashNumber;
	}

	public FiscalDocument setCashNumber(long cashNumber) {
		this.cashNumber = cashNumber;
		return this;
	}

	public Long getShiftNum() {
		return shiftNum;
	}

	public void setShiftNum(Long shiftNum) {
		this.shiftNum = shiftNum;
	}

	/**
	 * Registration number of the cash register the document belongs to.
	 */
	public String getFiscalNum() {
		return fiscalNum;
	}

	public void setFiscalNum(String fiscalNum) {
		this.fiscalNum = fiscalNum;
	}

	public String getShopName() {
		return shopName;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getShopOrganization() {
		return shopOrganization;
	}

	public void setShopOrganization(String shopOrganization) {
		this.shopOrganization = shopOrganization;
	}

	public String getShopAddress() {
		return shopAddress;
	}

	public void setShopAddress(String shopAddress) {
		this.shopAddress = shopAddress;
	}

	public String getShopINN() {
		return shopINN;
	}

	public void setShopINN(String shopINN) {
		this.shopINN = shopINN;
	}

	public String getShopKpp() {
		return shopKpp;
	}

	public void setShopKpp(String shopKpp) {
		this.shopKpp = shopKpp;
	}

	public boolean isCorrection() {
		return this instanceof Correction;
	}

	protected void putInMap(String key, Object value) {
		map.put(key, value);
	}

	/**
	 * The shop requisites plus what was put in the map.
	 */
	public Map<String, Object> getMap() {
		map.put("shopname", shopName);
		map.put("shoporganization", shopOrganization);
		map.put("shopaddress", shopAddress);
		map.put("shopinn", shopINN);
		map.put("shopkpp", shopKpp);
		return map;
	}
}
