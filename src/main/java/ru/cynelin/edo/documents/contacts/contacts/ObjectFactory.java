package ru.cynelin.edo.documents.contacts.contacts;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of this package's classes.
 */
@XmlRegistry
public class ObjectFactory {
	public Contacts createContacts() {
		return new Contacts();
	}
}
