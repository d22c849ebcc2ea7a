/*
 * Parses the Contacts root into a list of Contact entries. Each entry has a nested State element,
 * an optional Comment element and several identifying attributes. Every member is a getter over a
 * field that JAXB fills directly, so a parsed tree is only read by its callers.
 */
package ru.cynelin.edo.documents.contacts.contacts;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The operator's list of counterparties (GetContactListUpdates reply) with the state of each.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"contact"})
@XmlRootElement(name = "Contacts")
public class Contacts {
	@XmlElement(name = "Contact")
	protected List<Contacts.Contact> contact;

	// This getter never returns null: an absent list is replaced by a new empty ArrayList stored
	// in the field, so a reply with no contacts simply iterates zero times.
	public List<Contacts.Contact> getContact() {
		if (contact == null) {
			contact = new ArrayList<>();
		}
		return contact;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "", propOrder = {"state", "comment"})
	public static class Contact {
		// State is an element with its own text and attributes, unlike the plain-string Comment
		// element that follows it.
		@XmlElement(name = "State")
		protected Contacts.Contact.State state;
		@XmlElement(name = "Comment")
		protected String comment;
		@XmlAttribute(name = "EDXClientId")
		protected String eDXClientId;
		@XmlAttribute(name = "Name")
		protected String name;
		@XmlAttribute(name = "Email")
		protected String email;
		@XmlAttribute(name = "Inn")
		protected String inn;
		@XmlAttribute(name = "Kpp")
		protected String kpp;

		public Contacts.Contact.State getState() {
			return state;
		}

		public String getComment() {
			return comment;
		}

		public String getEDXClientId() {
			return eDXClientId;
		}

		public String getName() {
			return name;
		}

		public String getEmail() {
			return email;
		}

		public String getInn() {
			return inn;
		}

		public String getKpp() {
			return kpp;
		}

		@XmlAccessorType(XmlAccessType.FIELD)
		@XmlType(name = "")
		public static class State {
			/**
			 * The State element's own text goes here, while Code and ErrorCode come from its
			 * attributes.
			 */
			@XmlValue
			protected String value;
			@XmlAttribute(name = "Code")
			protected String code;
			/**
			 * ErrorCode is independent of Code, and each may be null on its own when its attribute
			 * is absent.
			 */
			@XmlAttribute(name = "ErrorCode")
			protected String errorCode;

			public String getValue() {
				return value;
			}

			public String getCode() {
				return code;
			}

			public String getErrorCode() {
				return errorCode;
			}
		}
	}
}
