/*
 * Maps a whole charge-on act in the ActChargeOn_v2 namespace: an optional identity, a Header and a
 * Content. The Header holds the number, date, charge-on type and optional references; the Content
 * holds positions, each an ActChargeOnPositionType2. A caller builds the act by setting a Header,
 * setting a Content and adding positions to the list from getPosition(). Header and Content start
 * null, so getHeader() and getContent() can return null until they are set or read from XML.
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
 * Unlike the nested types, propOrder fixes the sequence Identity, Header, Content for the
 * top-level children.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActChargeOnType_v2", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", propOrder = {"identity",
		"header", "content"})
public class ActChargeOnTypeV2 {

	// There is no required flag, so a null identity is simply left out of the output.
	@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2")
	protected String identity;

	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
	protected Header header;

	@XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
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

	// An anonymous inline type whose only child is the repeated Position element.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"position",})
	public static class Content {

		@XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
		protected List<ActChargeOnPositionType2> position;

		// Never returns null: the list is created on first call, and callers append positions to
		// it directly because there is no setter.
		public List<ActChargeOnPositionType2> getPosition() {
			if (position == null) {
				position = new ArrayList<ActChargeOnPositionType2>();
			}
			return this.position;
		}

	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {

	})
	public static class Header {

		@XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
		protected String number;

		// Read and written through DateNoTimeAdapter, with the schema type declared as xs:date.
		@XmlElement(name = "ActDate", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
		@XmlSchemaType(name = "date")
		@XmlJavaTypeAdapter(DateNoTimeAdapter.class)
		protected XMLGregorianCalendar actDate;

		// Declared with schema type string, so the value appears as text in the XML.
		@XmlElement(name = "TypeChargeOn", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2", required = true)
		@XmlSchemaType(name = "string")
		protected TypeChargeOn typeChargeOn;

		@XmlElement(name = "ActWriteOff", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2")
		protected String actWriteOff;

		@XmlElement(name = "Note", namespace = "http://fsrar.ru/WEGAIS/ActChargeOn_v2")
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

		public TypeChargeOn getTypeChargeOn() {
			return typeChargeOn;
		}

		public void setTypeChargeOn(TypeChargeOn value) {
			this.typeChargeOn = value;
		}

		public String getActWriteOff() {
			return actWriteOff;
		}

		public void setActWriteOff(String value) {
			this.actWriteOff = value;
		}

		public String getNote() {
			return note;
		}

		public void setNote(String value) {
			this.note = value;
		}

	}

}
