/*
 * Holds one product found by a search. It is built either from a warehouse rests row, which also
 * supplies the form 1 and form 2 ids, or from a sales room row, which leaves both ids null. Both
 * public constructors delegate to a private one that copies the shared product columns and
 * converts the unit type text and the producer entity into their domain types. equals and hashCode
 * use the rests type, alc code and form 2 id, so two sales room items with the same alc code count
 * as one because both have a null form 2 id. compareByRestsType sorts one rests type first.
 */
package ru.vallera.pos.egais.rests;

import java.math.BigDecimal;
import java.util.Objects;

import ru.vallera.pos.egais.RestsType;

/**
 * A product found on the rests (warehouse or sales room) or in the catalog, as an act position is filled
 * from it. Items are the same product when rests type, alc code and form 2 id match.
 */
public class SearchProductResultItem {

	/**
	 * The rests the item came from. It has no setter and takes part in equality and in
	 * compareByRestsType.
	 */
	private RestsType restsType;
	private String alcCode;
	private String form1;
	/**
	 * Null for sales room items and for items made with the no-argument constructor. It has no
	 * setter and takes part in equality.
	 */
	private String form2;
	private String fullName;
	private String shortName;
	private String vCode;
	private BigDecimal alcVolume;
	private BigDecimal capacity;
	private EgaisUnitType unitType;
	private BigDecimal quantity;
	private EgaisProducer producer;
	/**
	 * No constructor sets it; only setBarcode fills it.
	 */
	private String barcode;

	/**
	 * Leaves every field null. restsType and the form ids have no setters, so items made this way
	 * are equal whenever their alc codes match.
	 */
	public SearchProductResultItem() {
	}

	/**
	 * Delegates for the shared columns, then adds the two form ids that only warehouse rows carry.
	 */
	public SearchProductResultItem(RestsType restsType, WarehouseEntity entity) {
		this(restsType, entity.getAlcCode(), entity.getFullName(), entity.getShortName(), entity.getProductVCode(),
				entity.getAlcVolume(), entity.getCapacity(), entity.getUnitType(), entity.getQuantity(), entity.getProducer());
		this.form1 = entity.getInformF1RegId();
		this.form2 = entity.getInformF2RegId();
	}

	/**
	 * Sales room rows have no form ids, so form1 and form2 stay null.
	 */
	public SearchProductResultItem(RestsType restsType, SaleroomEntity entity) {
		this(restsType, entity.getAlcCode(), entity.getFullName(), entity.getShortName(), entity.getProductVCode(),
				entity.getAlcVolume(), entity.getCapacity(), entity.getUnitType(), entity.getQuantity(), entity.getProducer());
	}

	/**
	 * Shared by both public constructors. The unit type text goes through EgaisUnitType.of and the
	 * producer entity through EgaisProducer.of.
	 */
	private SearchProductResultItem(RestsType restsType, String alcCode, String fullName, String shortName, String vCode,
			BigDecimal alcVolume, BigDecimal capacity, String unitType, BigDecimal quantity, ProducerEntity producer) {
		this.restsType = restsType;
		this.alcCode = alcCode;
		this.fullName = fullName;
		this.shortName = shortName;
		this.vCode = vCode;
		this.alcVolume = alcVolume;
		this.capacity = capacity;
		this.unitType = EgaisUnitType.of(unitType);
		this.quantity = quantity;
		this.producer = EgaisProducer.of(producer);
	}

	/**
	 * Orders items of the preferred rests type first; items of one kind keep their order (0).
	 */
	public static int compareByRestsType(RestsType prefer, SearchProductResultItem left, SearchProductResultItem right) {
		// Example: with left of the preferred type and right not, Boolean.compare(false, true)
		// gives -1, so left sorts first. Two items that both match or both miss give 0, and a
		// stable sort keeps their order.
		return Boolean.compare(right.restsType == prefer, left.restsType == prefer);
	}

	public RestsType getRestsType() {
		return restsType;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public SearchProductResultItem setAlcCode(String alcCode) {
		this.alcCode = alcCode;
		return this;
	}

	public String getForm1() {
		return form1;
	}

	public String getForm2() {
		return form2;
	}

	public String getFullName() {
		return fullName;
	}

	public SearchProductResultItem setFullName(String fullName) {
		this.fullName = fullName;
		return this;
	}

	public String getShortName() {
		return shortName;
	}

	public SearchProductResultItem setShortName(String shortName) {
		this.shortName = shortName;
		return this;
	}

	public String getVCode() {
		return vCode;
	}

	public SearchProductResultItem setVCode(String vCode) {
		this.vCode = vCode;
		return this;
	}

	public BigDecimal getAlcVolume() {
		return alcVolume;
	}

	public SearchProductResultItem setAlcVolume(BigDecimal alcVolume) {
		this.alcVolume = alcVolume;
		return this;
	}

	public BigDecimal getCapacity() {
		return capacity;
	}

	public SearchProductResultItem setCapacity(BigDecimal capacity) {
		this.capacity = capacity;
		return this;
	}

	public EgaisUnitType getUnitType() {
		return unitType;
	}

	public SearchProductResultItem setUnitType(EgaisUnitType unitType) {
		this.unitType = unitType;
		return this;
	}

	public BigDecimal getQuantity() {
		return quantity;
	}

	public SearchProductResultItem setQuantity(BigDecimal quantity) {
		this.quantity = quantity;
		return this;
	}

	public EgaisProducer getProducer() {
		return producer;
	}

	public SearchProductResultItem setProducer(EgaisProducer producer) {
		this.producer = producer;
		return this;
	}

	public String getBarcode() {
		return barcode;
	}

	public SearchProductResultItem setBarcode(String barcode) {
		this.barcode = barcode;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof SearchProductResultItem)) {
			return false;
		}
		SearchProductResultItem that = (SearchProductResultItem) o;
		// Names, quantities, form 1 id and barcode don't count, so one product found twice with
		// different quantities is still one item.
		return restsType == that.restsType && Objects.equals(alcCode, that.alcCode) && Objects.equals(form2, that.form2);
	}

	@Override
	public int hashCode() {
		// Hashes the same three fields as equals, so equal items give equal hashes.
		return Objects.hash(restsType, alcCode, form2);
	}

	@Override
	public String toString() {
		return "SearchProductResultItem{" + restsType + ", " + alcCode + ", " + form2 + ", " + fullName + ", " + quantity + '}';
	}
}
