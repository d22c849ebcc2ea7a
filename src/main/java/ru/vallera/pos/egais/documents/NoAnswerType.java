/*
 * Describes one waybill listed in the no-answer reply: its registration id, number, date and
 * shipper. Each is a required element written in propOrder order. JAXB binds the fields directly,
 * and the date is the only value that is not a string.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for NoAnswerType (http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN): a waybill the shop has not answered.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NoAnswerType", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", propOrder = {"wbRegID", "ttnNumber", "ttnDate", "shipper"})
public class NoAnswerType {

	@XmlElement(name = "WbRegID", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", required = true)
	protected String wbRegID;

	// The XML names here mix cases (WbRegID, ttnNumber, Shipper). XML names are case sensitive, so
	// each annotation name must match the schema exactly and cannot be derived from the field
	// name.
	@XmlElement(name = "ttnNumber", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", required = true)
	protected String ttnNumber;

	// @XmlSchemaType date makes JAXB write the value in xs:date form, the date part only, without
	// a time of day. The calendar has to come from javax.xml.datatype.DatatypeFactory, because
	// ObjectFactory does not build one.
	@XmlElement(name = "ttnDate", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", required = true)
	@XmlSchemaType(name = "date")
	protected XMLGregorianCalendar ttnDate;

	@XmlElement(name = "Shipper", namespace = "http://fsrar.ru/WEGAIS/ReplyNoAnswerTTN", required = true)
	protected String shipper;

	public String getWbRegID() {
		return wbRegID;
	}

	public void setWbRegID(String value) {
		this.wbRegID = value;
	}

	public String getTtnNumber() {
		return ttnNumber;
	}

	public void setTtnNumber(String value) {
		this.ttnNumber = value;
	}

	public XMLGregorianCalendar getTtnDate() {
		return ttnDate;
	}

	public void setTtnDate(XMLGregorianCalendar value) {
		this.ttnDate = value;
	}

	public String getShipper() {
		return shipper;
	}

	public void setShipper(String value) {
		this.shipper = value;
	}
}
