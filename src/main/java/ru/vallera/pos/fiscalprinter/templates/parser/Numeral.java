/*
 * Binds the text of a numeral element as a BigDecimal, so a decimal such as 1.5 keeps its exact
 * value.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A number written in a template.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Numeral {

	@XmlValue
	private BigDecimal value;

	public BigDecimal getValue() {
		return value;
	}
}
