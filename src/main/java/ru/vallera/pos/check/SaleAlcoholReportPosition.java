/*
 * Holds one alcohol product line of the sales report in memory, with decimal amounts as BigDecimal
 * and the producer kept as an EgaisProducer reference. Each field stays null until its setter is
 * called, and no value is checked here.
 */
package ru.vallera.pos.check;

import java.math.BigDecimal;
import ru.vallera.pos.egais.rests.EgaisProducer;

/**
 * One alcohol product line of the sales (write-off) report built from the sold excise bottles.
 */
public class SaleAlcoholReportPosition {

	/**
	 * Volume is a BigDecimal, so a value taken from the double volume of
	 * PurchaseExciseBottleEntity must be converted when copied in.
	 */
	private BigDecimal volume;
	private String vCode;
	private BigDecimal alcoholicContent;
	private String item;
	private String name;
	private String exciseBarcode;
	/**
	 * A boxed Boolean in which null means not set, apart from false.
	 */
	private Boolean keg;
	private String alcCode;
	private BigDecimal amount;
	private BigDecimal price;
	/**
	 * The setter stores the reference it is given, so later changes to that producer object show
	 * in this line.
	 */
	private EgaisProducer producer;
	private String form2;

	public BigDecimal getVolume() {
		return volume;
	}

	public void setVolume(BigDecimal volume) {
		this.volume = volume;
	}

	public String getVCode() {
		return vCode;
	}

	public void setVCode(String vCode) {
		this.vCode = vCode;
	}

	public BigDecimal getAlcoholicContent() {
		return alcoholicContent;
	}

	public void setAlcoholicContent(BigDecimal alcoholicContent) {
		this.alcoholicContent = alcoholicContent;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getExciseBarcode() {
		return exciseBarcode;
	}

	public void setExciseBarcode(String exciseBarcode) {
		this.exciseBarcode = exciseBarcode;
	}

	/**
	 * Returns the boxed field, so using it directly in a condition throws NullPointerException
	 * when keg was never set.
	 */
	public Boolean isKeg() {
		return keg;
	}

	public void setKeg(Boolean keg) {
		this.keg = keg;
	}

	public String getAlcCode() {
		return alcCode;
	}

	public void setAlcCode(String alcCode) {
		this.alcCode = alcCode;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public void setPrice(BigDecimal price) {
		this.price = price;
	}

	public EgaisProducer getProducer() {
		return producer;
	}

	public void setProducer(EgaisProducer producer) {
		this.producer = producer;
	}

	public String getForm2() {
		return form2;
	}

	public void setForm2(String form2) {
		this.form2 = form2;
	}
}
