package ru.cynelin.edo.documents.contacts.account_info;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of this package's classes.
 */
@XmlRegistry
public class ObjectFactory {
	public AccountInfo createAccountInfo() {
		return new AccountInfo();
	}
}
