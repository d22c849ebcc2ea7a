/*
 * A JAXB-bound bottle line of a cheque. Price, barcode, EAN and volume are all XML attributes,
 * kept as text, with plain getters and setters.
 */
package ru.vallera.pos.egais.cheque;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Bottle (): one bottle of a cheque.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {})
public class Bottle {

	// The price is text exactly as written to or read from the XML; nothing here formats or checks
	// it.
	@XmlAttribute(name = "price")
	protected String price;

	@XmlAttribute(name = "barcode")
	protected String barcode;

	@XmlAttribute(name = "ean")
	protected String ean;

	@XmlAttribute(name = "volume")
	protected String volume;

	public String getPrice() {
		return price;
	}

	public void setPrice(String value) {
		this.price = value;
	}

	public String getBarcode() {
		return barcode;
	}

	public void setBarcode(String value) {
		this.barcode = value;
	}

	public String getEan() {
		return ean;
	}

	public void setEan(String value) {
		this.ean = value;
	}

	public String getVolume() {
		return volume;
	}

	public void setVolume(String value) {
		this.volume = value;
	}
}
