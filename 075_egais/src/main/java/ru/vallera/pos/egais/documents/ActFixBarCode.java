/*
 * Maps a fix-barcode act in the ActFixBarCode namespace: an optional identity, a Header with
 * number, act date and note, and a Content listing ActFixBarCodePositionType entries. Its
 * structure follows the charge-on act, but its Header has no charge-on type or write-off
 * reference. Header and Content stay null until they are set or read, while the positions list
 * inside Content is made on demand.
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
 * propOrder writes Identity, Header and Content in that sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActFixBarCode", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", propOrder = {"identity", "header",
		"content"})
public class ActFixBarCode {

	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
	protected String identity;

	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", required = true)
	protected Header header;

	@XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", required = true)
	protected Content content;

	public String getIdentity() {
		return identity;
	}

	public void setIdentity(String value) {
		this.identity = value;
	}

	public Header getHeader() {
		return header;
	}

	public void setHeader(Header value) {
		this.header = value;
	}

	public Content getContent() {
		return content;
	}

	public void setContent(Content value) {
		this.content = value;
	}

	// An inline anonymous type that holds only the repeated Position elements.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"position",})
	public static class Content {

		@XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", required = true)
		protected List<ActFixBarCodePositionType> position;

		// Creates the list on first call, so it never returns null; add positions to the returned
		// list.
		public List<ActFixBarCodePositionType> getPosition() {
			if (position == null) {
				position = new ArrayList<ActFixBarCodePositionType>();
			}
			return this.position;
		}

	}

	// The empty propOrder means Number, ActDate and Note may appear in any order.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {

	})
	public static class Header {

		@XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", required = true)
		protected String number;

		// Converted through DateNoTimeAdapter on both marshal and unmarshal; the schema type is
		// xs:date.
		@XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode", required = true)
		@XmlSchemaType(name = "date")
		@XmlJavaTypeAdapter(DateNoTimeAdapter.class)
		protected XMLGregorianCalendar actDate;

		// Optional; a null note produces no Note element.
		@XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActFixBarCode")
		protected String note;

		public String getNumber() {
			return number;
		}

		public void setNumber(String value) {
			this.number = value;
		}

		public XMLGregorianCalendar getActDate() {
			return actDate;
		}

		public void setActDate(XMLGregorianCalendar value) {
			this.actDate = value;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String value) {
			this.note = value;
		}

	}

}
