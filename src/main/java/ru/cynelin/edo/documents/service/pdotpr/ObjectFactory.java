package ru.cynelin.edo.documents.service.pdotpr;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of the sending date confirmation classes.
 */
@XmlRegistry
public class ObjectFactory {
	public Файл createФайл() {
		return new Файл();
	}
}
