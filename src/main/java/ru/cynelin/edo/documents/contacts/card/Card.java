/*
 * Binds the Card root element in both directions: getters read a parsed card, and setters fill one
 * in code. Identifiers and Type reuse the nested classes of Definition, Description carries the
 * date and extra parameters, and two Participant objects hold the two sides. propOrder fixes the
 * child order as Identifiers, Type, Description, Sender, Receiver, whatever order the setters are
 * called in.
 */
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
	// This field is declared with Definition's nested type, so a card and a Definition share the
	// same Identifiers shape.
	@XmlElement(name = "Identifiers")
	protected Definition.Identifiers identifiers;
	@XmlElement(name = "Type")
	protected Definition.Type type;
	@XmlElement(name = "Description")
	protected Description description;
	@XmlElement(name = "Sender")
	protected Participant sender;
	// A null participant is left out of the marshalled output rather than written as an empty
	// element.
	@XmlElement(name = "Receiver")
	protected Participant receiver;

	public Definition.Identifiers getIdentifiers() {
		return identifiers;
	}

	public Definition.Type getType() {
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

	public void setIdentifiers(Definition.Identifiers value) {
		this.identifiers = value;
	}

	public void setType(Definition.Type value) {
		this.type = value;
	}

	public void setDescription(Description value) {
		this.description = value;
	}

	public void setSender(Participant value) {
		this.sender = value;
	}

	public void setReceiver(Participant value) {
		this.receiver = value;
	}
}
