package ru.cynelin.edo.documents.contacts.meta;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of this package's classes.
 */
@XmlRegistry
public class ObjectFactory {
	public ContainerDescription createContainerDescription() {
		return new ContainerDescription();
	}
}
