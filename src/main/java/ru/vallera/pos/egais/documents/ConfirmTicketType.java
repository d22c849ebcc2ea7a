/*
 * Maps a ticket with an optional Identity and a required Header. The header holds an Accepted or
 * Rejected verdict, the ticket number and date, a waybill registration id and a note. JAXB fills
 * the fields directly and writes the header's children in its propOrder sequence.
 */
package ru.vallera.pos.egais.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * WayBillTicket (ConfirmTicket): the shipper's answer to an act of differences on its waybill.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ConfirmTicketType", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", propOrder = {"identity", "header"})
public class ConfirmTicketType {
	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
	protected String identity;
	// Created eagerly, so a new object can be filled through getHeader() without a null check.
	// When unmarshalling, an absent Header element leaves this empty header in place.
	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", required = true)
	protected Header header = new Header();

	public Header getHeader() {
		return header;
	}

	// The empty @XmlType name makes this an anonymous type local to the Header element, so each
	// child element names its namespace explicitly.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"isConfirm", "ticketNumber", "ticketDate", "wbRegId", "note"})
	public static class Header {
		@XmlElement(name = "IsConfirm", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", required = true)
		@XmlSchemaType(name = "string")
		protected ConclusionType3 isConfirm;
		@XmlElement(name = "TicketNumber", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", required = true)
		protected String ticketNumber;
		// The xs:date schema type tells JAXB to treat this calendar as a date value.
		@XmlElement(name = "TicketDate", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", required = true)
		@XmlSchemaType(name = "date")
		protected XMLGregorianCalendar ticketDate;
		@XmlElement(name = "WBRegId", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket", required = true)
		protected String wbRegId;
		@XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ConfirmTicket")
		protected String note;

		public ConclusionType3 getIsConfirm() {
			return isConfirm;
		}

		public XMLGregorianCalendar getTicketDate() {
			return ticketDate;
		}

		public String getWBRegId() {
			return wbRegId;
		}

		public String getNote() {
			return note;
		}

		public void setIsConfirm(ConclusionType3 value) {
			this.isConfirm = value;
		}

		public void setTicketNumber(String value) {
			this.ticketNumber = value;
		}

		public void setTicketDate(XMLGregorianCalendar value) {
			this.ticketDate = value;
		}

		public void setWBRegId(String value) {
			this.wbRegId = value;
		}

		public void setNote(String value) {
			this.note = value;
		}
	}
}
