/*
 * A JAXB-bound root element Cheque. The seller, till and receipt data are attributes, and the sold
 * bottles are repeated Bottle child elements. Callers fill it through setters and add to the list
 * that getBottle returns before marshalling.
 */
package ru.vallera.pos.egais.cheque;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for Cheque (): a cheque with alcohol sent to the UTM (/xml): the shop, the fiscal register and every bottle sold.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"bottle"})
@XmlRootElement(name = "Cheque")
public class Cheque {

	@XmlAttribute(name = "inn")
	protected String inn;

	@XmlAttribute(name = "kpp")
	protected String kpp;

	@XmlAttribute(name = "address")
	protected String address;

	@XmlAttribute(name = "name")
	protected String name;

	@XmlAttribute(name = "kassa")
	protected String kassa;

	// Shift and receipt number are BigInteger, so they are unbounded integers in the XML.
	@XmlAttribute(name = "shift")
	protected BigInteger shift;

	@XmlAttribute(name = "number")
	protected BigInteger number;

	// The date and time are kept as text, so whoever sets it chooses the format.
	@XmlAttribute(name = "datetime")
	protected String datetime;

	@XmlElement(name = "Bottle")
	protected List<Bottle> bottle;

	public String getInn() {
		return inn;
	}

	public void setInn(String value) {
		this.inn = value;
	}

	public String getKpp() {
		return kpp;
	}

	public void setKpp(String value) {
		this.kpp = value;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String value) {
		this.address = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public String getKassa() {
		return kassa;
	}

	public void setKassa(String value) {
		this.kassa = value;
	}

	public BigInteger getShift() {
		return shift;
	}

	public void setShift(BigInteger value) {
		this.shift = value;
	}

	public BigInteger getNumber() {
		return number;
	}

	public void setNumber(BigInteger value) {
		this.number = value;
	}

	public String getDatetime() {
		return datetime;
	}

	public void setDatetime(String value) {
		this.datetime = value;
	}

	public List<Bottle> getBottle() {
		// The list is created on first access, so getBottle never returns null, and bottles are
		// added to the returned list itself.
		if (bottle == null) {
			bottle = new ArrayList<>();
		}
		return bottle;
	}
}
