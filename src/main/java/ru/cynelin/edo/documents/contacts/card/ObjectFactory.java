package ru.cynelin.edo.documents.contacts.card;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of this package's classes.
 */
@XmlRegistry
public class ObjectFactory {
	public Card createCard() {
		return new Card();
	}
}
