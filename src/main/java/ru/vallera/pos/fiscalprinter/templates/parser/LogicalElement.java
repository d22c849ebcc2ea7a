package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A true/false value of the document, named by its key.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class LogicalElement {

	@XmlValue
	private String value;

	public String getValue() {
		return value;
	}
}
