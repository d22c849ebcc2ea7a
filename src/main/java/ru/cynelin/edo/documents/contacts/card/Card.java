package ru.cynelin.edo.documents.contacts.card;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The operator's card of a document (card.xml of a container): its id, type, description, sender and receiver.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"identifiers", "type", "description", "sender", "receiver"})
@XmlRootElement(name = "Card")
public class Card {
	@XmlElement(name = "Identifiers")
	protected Card.Identifiers identifiers;
	@XmlElement(name = "Type")
	protected Card.Type type;
	@XmlElement(name = "Description")
	protected Description description;
	@XmlElement(name = "Sender")
	protected Participant sender;
	@XmlElement(name = "Receiver")
	protected Participant receiver;

	public Card.Identifiers getIdentifiers() {
		return identifiers;
	}

	public Card.Type getType() {
		return type;
	}

	public Description getDescription() {
		return description;
	}

	public Participant getSender() {
		return sender;
	}

	public Participant getReceiver() {
		return receiver;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Identifiers {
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
		@XmlAttribute(name = "ResignRequired")
		protected boolean resignRequired;

		public String getName() {
			return name;
		}

		public boolean isResignRequired() {
			return resignRequired;
		}
	}
}
