/*
 * JAXB binds the element's text to a primitive field, so the value reads false until it is set.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A true/false value written in a template.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class BooleanValue {

	@XmlValue
	private boolean value;

	public boolean isValue() {
		return value;
	}
}
