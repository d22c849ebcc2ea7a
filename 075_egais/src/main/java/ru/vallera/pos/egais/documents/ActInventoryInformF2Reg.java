/*
 * Has the same shape as ActInventoryInformBReg but uses the ActInventoryInformF2Reg namespace and
 * InformInvPositionType2 positions. A Header holds an optional identity and a required ActRegId
 * and Number; a Content lists the positions. Header and Content start null and are assigned by the
 * setters or by JAXB through the fields.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty propOrder leaves the order of Header and Content open.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActInventoryInformF2Reg", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", propOrder = {

})
public class ActInventoryInformF2Reg {

	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
	protected Header header;

	@XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
	protected Content content;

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

	// An anonymous inline type that carries only the repeated Position elements.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"position",})
	public static class Content {

		@XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
		protected List<InformInvPositionType2> position;

		// Never returns null: the list is created lazily, and changing it is the only way to set
		// positions.
		public List<InformInvPositionType2> getPosition() {
			if (position == null) {
				position = new ArrayList<InformInvPositionType2>();
			}
			return this.position;
		}

	}

	// The children are unordered; Identity has no required flag and can be absent.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {

	})
	public static class Header {

		@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg")
		protected String identity;

		// Marked required in the schema, but unless a schema is set on the marshaller, a null
		// value here is simply omitted from the output.
		@XmlElement(name = "ActRegId", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
		protected String actRegId;

		@XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformF2Reg", required = true)
		protected String number;

		public String getIdentity() {
			return identity;
		}

		public void setIdentity(String value) {
			this.identity = value;
		}

		public String getActRegId() {
			return actRegId;
		}

		public void setActRegId(String value) {
			this.actRegId = value;
		}

		public String getNumber() {
			return number;
		}

		public void setNumber(String value) {
			this.number = value;
		}

	}

}
