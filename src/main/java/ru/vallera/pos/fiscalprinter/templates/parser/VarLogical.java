/*
 * Binds one var of a condition: each field is set only when its child element appears and the rest
 * stay null, so a reader picks the kind of operand by which getter returns non-null.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * An operand of a condition: a document value, a true/false value, a number or another condition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VarLogical {

	@XmlElement(name = "element")
	private Element element;
	@XmlElement(name = "logicalElement")
	private LogicalElement logicalElement;
	@XmlElement(name = "operand")
	private Operand operand;
	/**
	 * The XML element is named boolean, so the field and getter use a different name.
	 */
	@XmlElement(name = "boolean")
	private BooleanValue booleanValue;
	@XmlElement(name = "numeral")
	private Numeral numeral;

	public Element getElement() {
		return element;
	}

	public LogicalElement getLogicalElement() {
		return logicalElement;
	}

	public Operand getOperand() {
		return operand;
	}

	public BooleanValue getBoolean() {
		return booleanValue;
	}

	public Numeral getNumeral() {
		return numeral;
	}
}
