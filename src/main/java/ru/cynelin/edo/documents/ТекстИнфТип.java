/*
 * Reads one free-text value, which JAXB places in the field from the Значен attribute; getЗначен
 * returns null when that attribute is absent.
 */
package ru.cynelin.edo.documents;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A free-text information field (XML type ТекстИнфТип): its value.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ТекстИнфТип")
public class ТекстИнфТип {
	@XmlAttribute(name = "Значен")
	protected String значен;

	public String getЗначен() {
		return значен;
	}
}
