package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An operand of an arithmetic operation: a document value, a number or another operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VarArithmetic {

	@XmlElement(name = "element")
	private Element element;
	@XmlElement(name = "numeral")
	private Numeral numeral;
	@XmlElement(name = "operation")
	private Operation operation;

	public Element getElement() {
		return element;
	}

	public Numeral getNumeral() {
		return numeral;
	}

	public Operation getOperation() {
		return operation;
	}
}
