/*
 * A fixed-text cell: the element's content is printed as written, setValue can replace it after
 * parsing, and LineCell supplies its layout.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A cell of fixed text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Text extends LineCell {

	@XmlValue
	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
