/*
 * Builds a TransferToShop document from an optional identity, a header with number, date and note,
 * and a content list of TransferToShopPositionType positions. Header and Content are created with
 * the object, so callers fill them through getHeader() and getContent().getPosition() without null
 * checks. JAXB writes the fields directly in identity, header, content order.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

import ru.vallera.pos.egais.tools.DateNoTimeAdapter;

/**
 * TransferToShop: a move of goods from the warehouse (register 1) to the sales room (register 2).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TransferToShopType", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", propOrder = {"identity", "header", "content"})
public class TransferToShopType {
	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
	protected String identity;
	// Eager creation means a new object never has a null header. No setter exists, so callers fill
	// this existing instance.
	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
	protected Header header = new Header();
	@XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
	protected Content content = new Content();

	public void setIdentity(String value) {
		this.identity = value;
	}

	public Header getHeader() {
		return header;
	}

	public Content getContent() {
		return content;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"transferNumber", "transferDate", "note"})
	public static class Header {
		@XmlElement(name = "TransferNumber", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
		protected String transferNumber;
		// DateNoTimeAdapter sits between this field and the XML text, so the written form comes
		// from that adapter rather than from JAXB's own calendar handling.
		@XmlElement(name = "TransferDate", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
		@XmlSchemaType(name = "date")
		@XmlJavaTypeAdapter(DateNoTimeAdapter.class)
		protected XMLGregorianCalendar transferDate;
		@XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/TransferToShop")
		protected String note;

		public void setTransferNumber(String value) {
			this.transferNumber = value;
		}

		public void setTransferDate(XMLGregorianCalendar value) {
			this.transferDate = value;
		}

		public void setNote(String value) {
			this.note = value;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"position"})
	public static class Content {
		// The list is created up front, and getPosition returns it live, so positions are added to
		// it directly. An empty list writes no Position element at all, even though the element is
		// marked required.
		@XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/TransferToShop", required = true)
		protected List<TransferToShopPositionType> position = new ArrayList<>();

		public List<TransferToShopPositionType> getPosition() {
			return position;
		}
	}
}
