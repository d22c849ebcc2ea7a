/*
 * Maps an inventory inform act in the ActInventoryInformBReg namespace. A Header carries an
 * optional identity, the act registration id and a number; a Content holds InformInvPositionType
 * positions. Unlike the charge-on and fix-barcode acts, there is no top-level Identity, because
 * identity sits in the Header. Header and Content are plain fields that stay null until set or
 * unmarshalled.
 */
package ru.vallera.pos.egais.documents;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The empty propOrder lets Header and Content appear in either order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActInventoryInformBReg", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", propOrder = {

})
public class ActInventoryInformBReg {

	@XmlElement(name = "Header", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
	protected Header header;

	@XmlElement(name = "Content", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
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

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"position",})
	public static class Content {

		@XmlElement(name = "Position", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
		protected List<InformInvPositionType> position;

		// Returns a live list that is created on first call and is never null; positions are added
		// to it directly because there is no setter.
		public List<InformInvPositionType> getPosition() {
			if (position == null) {
				position = new ArrayList<InformInvPositionType>();
			}
			return this.position;
		}

	}

	// An anonymous type whose three children are unordered.
	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {

	})
	public static class Header {

		// Optional, unlike ActRegId and Number, so it may be null after reading.
		@XmlElement(name = "Identity", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg")
		protected String identity;

		@XmlElement(name = "ActRegId", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
		protected String actRegId;

		@XmlElement(name = "Number", namespace = "http://fsrar.ru/WEGAIS/ActInventoryInformBReg", required = true)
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
