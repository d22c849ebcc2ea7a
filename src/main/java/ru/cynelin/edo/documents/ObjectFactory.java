package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry of this package's classes.
 */
@XmlRegistry
public class ObjectFactory {
	public Файл createФайл() {
		return new Файл();
	}
}
