/*
 * Models one position of a receipt: its number, name, barcode, quantity, start and final prices
 * per unit and per position, discount, tax, discount list, measure, excise and origin data, goods
 * type, attribute and payment agent. Most values are plain fields behind getters and setters, some
 * setters returning this for chaining. Identity rests on the position number: equals compares it
 * with the name, quantity and final prices, and hashCode uses it alone. The mark code data is
 * stored raw and wrapped when read.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.cynelin.start.catalog.GoodsAttribute;
import ru.cynelin.start.catalog.GoodsType;
import ru.cynelin.start.catalog.Tax;

/**
 * Класс для позиции в чеке.
 */
public class Goods implements Cloneable {



	/**
	 * Numeric position fields are Long wrappers and stay null until set; equals and hashCode read
	 * several of them and accept null.
	 */
	private Long positionNum; // - номер позиции
	private String name; // - наименование товара или услуги
	private String item; // - элемент номенклатуры
	private char insertType; // - тип ввода номенклатуры
	private String barcode; // - баркод
	private Long quant; // - количество
	private double precision; // - точность
	private Long startPricePerUnit; // - стартовая цена за единицу товара
	private Long endPricePerUnit; // - финальная цена за единицу товара
	private Long startPositionPrice; // - стартовая цена позиции - с учетом Количества
	private Long endPositionPrice; // - финальная цена позиции - с учетом Количества
	private Long sumDiscount; // - сумма скидки по позиции

	private Tax tax;
	private List<Disc> discs;
	private boolean deleted;

	private String measureCode;
	private String measureName;
	private Double tareVolume;
	private String excise;
	private GoodsType goodsType;
	private String originCountryCode;
	private String customEntryNum;
	private Long exciseDuty;
	private String partialMarkCodeData;

	/**
	 * Defaults to PIECE_PRODUCT, so a position that never gets setGoodsAttribute still has a
	 * non-null attribute.
	 */
	private GoodsAttribute goodsAttribute = GoodsAttribute.PIECE_PRODUCT;

	private Agent paymentAgent;

	public Goods() {
	}


	public String getName() {
		return name;
	}


	public Goods setName(String name) {
		this.name = name;
		return this;
	}


	public String getItem() {
		return item;
	}


	/**
	 * Unlike most setters here, setItem returns void and cannot sit in a setter chain.
	 */
	public void setItem(String item) {
		this.item = item;
	}


	public Long getQuant() {
		return quant;
	}


	public Goods setQuant(Long quant) {
		this.quant = quant;
		return this;
	}


	public double getPrecision() {
		return precision;
	}


	public Goods setPrecision(double precision) {
		this.precision = precision;
		return this;
	}


	public Tax getTax() {
		return tax;
	}


	public Goods setTax(Tax tax) {
		this.tax = tax;
		return this;
	}


	/**
	 * Creates the list on the first call and keeps it, so callers can add discounts straight to
	 * the returned list and never get null.
	 */
	public List<Disc> getDiscs() {
		if (discs == null) {
			discs = new ArrayList<>();
		}
		return discs;
	}


	public char getInsertType() {
		return insertType;
	}


	public void setInsertType(char insertType) {
		this.insertType = insertType;
	}


	public String getBarcode() {
		return barcode;
	}


	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}


	public Long getStartPricePerUnit() {
		return startPricePerUnit;
	}


	public Goods setStartPricePerUnit(Long startPricePerUnit) {
		this.startPricePerUnit = startPricePerUnit;
		return this;
	}


	public Long getEndPricePerUnit() {
		return endPricePerUnit;
	}


	public Goods setEndPricePerUnit(Long endPricePerUnit) {
		this.endPricePerUnit = endPricePerUnit;
		return this;
	}


	public Long getStartPositionPrice() {
		return startPositionPrice;
	}


	public void setStartPositionPrice(Long startPositionPrice) {
		this.startPositionPrice = startPositionPrice;
	}


	public Long getEndPositionPrice() {
		return endPositionPrice;
	}


	public Goods setEndPositionPrice(Long price) {
		this.endPositionPrice = price;
		return this;
	}


	public Long getSumDiscount() {
		return sumDiscount;
	}


	public void setSumDiscount(Long sumDiscount) {
		this.sumDiscount = sumDiscount;
	}


	public Long getPositionNum() {
		return positionNum;
	}


	public Goods setPositionNum(Long positionNum) {
		this.positionNum = positionNum;
		return this;
	}


	public boolean isDeleted() {
		return deleted;
	}


	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	/**
	 * Object.clone copies fields shallowly: the clone and the original share the same discs list,
	 * tax, agent and other object fields, so a change to the list through one shows in the other.
	 */
	@Override
	public Goods clone() throws CloneNotSupportedException {
		return (Goods)super.clone();
	}

	/**
	 * Uses instanceof, so an instance of a subclass can equal a Goods, and a null argument returns
	 * false; null fields count as equal to each other through Objects.equals.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Goods)) {
			return false;
		}
		Goods o = (Goods)obj;
		return Objects.equals(getPositionNum(), o.getPositionNum()) &&
					   Objects.equals(getName(), o.getName()) &&
					   Objects.equals(getQuant(), o.getQuant()) &&
					   Objects.equals(getEndPositionPrice(), o.getEndPositionPrice()) &&
					   Objects.equals(getEndPricePerUnit(), o.getEndPricePerUnit());
	}

	/**
	 * Hashes only positionNum, which equals also compares, so equal positions always get equal
	 * hashes; positions without a number all hash to 0.
	 */
	@Override
	public int hashCode() {
		return positionNum != null ? positionNum.hashCode() : 0;
	}

	/**
	 * Formats as number-name-quantity, for example 3-Milk-2000; a null number or quantity prints
	 * as null.
	 */
	@Override
	public String toString() {
		return String.format("%d-%s-%d", getPositionNum(), getName(), getQuant());
	}

	public String getMeasureCode() {
		return measureCode;
	}


	public void setMeasureCode(String measureCode) {
		this.measureCode = measureCode;
	}


	public String getMeasureName() {
		return measureName;
	}


	public void setMeasureName(String measureName) {
		this.measureName = measureName;
	}


	public Double getTareVolume() {
		return tareVolume;
	}


	public void setTareVolume(Double tareVolume) {
		this.tareVolume = tareVolume;
	}


	public GoodsAttribute getGoodsAttribute() {
		return goodsAttribute;
	}


	public Goods setGoodsAttribute(GoodsAttribute goodsAttribute) {
		this.goodsAttribute = goodsAttribute;
		return this;
	}


	public Goods setExcise(String excise) {
		this.excise = excise;
		return this;
	}


	public String getExcise() {
		return excise;
	}


	public Goods setGoodsType(GoodsType goodsType) {
		this.goodsType = goodsType;
		return this;
	}


	public GoodsType getGoodsType() {
		return goodsType;
	}


	public String getOriginCountryCode() {
		return originCountryCode;
	}


	public void setOriginCountryCode(String originCountryCode) {
		this.originCountryCode = originCountryCode;
	}


	public String getCustomEntryNum() {
		return customEntryNum;
	}


	public void setCustomEntryNum(String customEntryNum) {
		this.customEntryNum = customEntryNum;
	}


	public Long getExciseDuty() {
		return exciseDuty;
	}


	public void setExciseDuty(Long exciseDuty) {
		this.exciseDuty = exciseDuty;
	}


	public void setPaymentAgent(Agent paymentAgent) {
		this.paymentAgent = paymentAgent;
	}


	public Agent getPaymentAgent() {
		return paymentAgent;
	}


	public void setPartialMarkCodeData(String partialMarkCodeData) {
		this.partialMarkCodeData = partialMarkCodeData;
	}


	/**
	 * A null or blank value gives null; any other is wrapped as mrk, then the value, then an
	 * ampersand, so abc becomes mrkabc&.
	 */
	public String getPartialMarkCodeData() {
		return StringUtils.isBlank(partialMarkCodeData) ? null :
					   ("mrk" + partialMarkCodeData + "&");
	}


}
