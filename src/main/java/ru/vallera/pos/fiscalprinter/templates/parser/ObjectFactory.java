package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets a JAXB context be made for this package.
 */
@XmlRegistry
public class ObjectFactory {

	public Document createDocument() {
		return new Document();
	}
}
