/*
 * Holds one step of a form 2 history reply: the lev value, the step's Form2 id, an optional
 * parentForm2 id, shipper and consignee ids, the waybill registration id and an amount, marshaled
 * in that order. Every element except amount is a plain string. Shipper and consignee are
 * therefore ids here rather than nested organization objects, and lev is text that a caller must
 * parse before any numeric comparison.
 */
package ru.vallera.pos.egais.documents;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for StepType (http://fsrar.ru/WEGAIS/TTNHistoryF2Reg): one step of the history of a form 2.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StepType", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", propOrder = {"lev", "form2", "parentForm2", "shipper", "consignee", "wBRegId", "amount"})
public class StepType {

	// Because this is kept as a String, ordering steps by it compares text: "10" sorts before "9"
	// unless the values are parsed first.
	@XmlElement(name = "lev", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
	protected String lev;

	@XmlElement(name = "Form2", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
	protected String form2;

	// This is the only optional element, and it stays null when the reply omits it.
	@XmlElement(name = "parentForm2", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg")
	protected String parentForm2;

	@XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
	protected String shipper;

	@XmlElement(name = "Consignee", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
	protected String consignee;

	// The field keeps its wBRegId spelling because propOrder names it exactly, so rename both
	// together.
	@XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
	protected String wBRegId;

	@XmlElement(name = "amount", namespace = "http://fsrar.ru/WEGAIS/TTNHistoryF2Reg", required = true)
	protected BigDecimal amount;

	public String getLev() {
		return lev;
	}

	public void setLev(String value) {
		this.lev = value;
	}

	public String getForm2() {
		return form2;
	}

	public void setForm2(String value) {
		this.form2 = value;
	}

	public String getParentForm2() {
		return parentForm2;
	}

	public void setParentForm2(String value) {
		this.parentForm2 = value;
	}

	public String getShipper() {
		return shipper;
	}

	public void setShipper(String value) {
		this.shipper = value;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String value) {
		this.consignee = value;
	}

	public String getWBRegId() {
		return wBRegId;
	}

	public void setWBRegId(String value) {
		this.wBRegId = value;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal value) {
		this.amount = value;
	}
}
