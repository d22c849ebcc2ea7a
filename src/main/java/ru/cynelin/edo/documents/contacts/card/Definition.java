/*
 * Pairs the Identifiers and Type children that name a document. Card uses the nested types, and
 * the container description uses the class itself. Both nested classes are anonymous types made of
 * attributes only.
 */
package ru.cynelin.edo.documents.contacts.card;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * What identifies a document at the operator: its ids and its type (in card.xml and in the message list).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Definition", propOrder = {"identifiers", "type"})
public class Definition {
	@XmlElement(name = "Identifiers")
	protected Definition.Identifiers identifiers;
	@XmlElement(name = "Type")
	protected Definition.Type type;

	public Definition.Identifiers getIdentifiers() {
		return identifiers;
	}

	public Definition.Type getType() {
		return type;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Identifiers {
		/**
		 * There is no setter for this value, so it comes from unmarshalling.
		 */
		@XmlAttribute(name = "InternalId")
		protected String internalId;

		public String getInternalId() {
			return internalId;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Type {
		@XmlAttribute(name = "Name")
		protected String name;
		/**
		 * Because the field is primitive, a missing ResignRequired attribute reads as false, and
		 * marshalling always writes the attribute, as false if it was never set.
		 */
		@XmlAttribute(name = "ResignRequired")
		protected boolean resignRequired;

		public String getName() {
			return name;
		}

		public void setName(String value) {
			this.name = value;
		}

		public boolean isResignRequired() {
			return resignRequired;
		}

		public void setResignRequired(boolean value) {
			this.resignRequired = value;
		}
	}
}
