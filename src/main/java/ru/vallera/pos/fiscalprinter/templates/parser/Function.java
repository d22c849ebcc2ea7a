package ru.vallera.pos.fiscalprinter.templates.parser;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A cell showing the result of an arithmetic operation, rounded to the precision.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Function extends LineCell {

	@XmlElement(name = "operation")
	private Operation operation;
	@XmlAttribute(name = "precision")
	private BigInteger precision = BigInteger.ZERO;

	public Operation getOperation() {
		return operation;
	}

	public BigInteger getPrecision() {
		return precision;
	}
}
