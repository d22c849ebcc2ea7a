/*
 * Carries a request to repeal a registered waybill: the client id, a request number and date, and
 * the waybill registration id, written in that order. Only setters exist. JAXB reads the fields
 * directly when marshaling, so no getters are needed to write the document out.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * RequestRepealWB: the consignee asks to cancel (repeal) an accepted waybill.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestRepealWB", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB", propOrder = {"clientId", "requestNumber", "requestDate", "wbRegId"})
public class RequestRepealWB {
	@XmlElement(name = "ClientId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB", required = true)
	protected String clientId;
	@XmlElement(name = "RequestNumber", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB", required = true)
	protected String requestNumber;
	// Unlike the dates in the waybill types, this field has no date schema type. The calendar's
	// own set fields decide the written form, including time and zone if they are set.
	@XmlElement(name = "RequestDate", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB", required = true)
	protected XMLGregorianCalendar requestDate;
	@XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/RequestRepealWB", required = true)
	protected String wbRegId;

	public void setClientId(String value) {
		this.clientId = value;
	}

	public void setRequestNumber(String value) {
		this.requestNumber = value;
	}

	public void setRequestDate(XMLGregorianCalendar value) {
		this.requestDate = value;
	}

	public void setWBRegId(String value) {
		this.wbRegId = value;
	}
}
