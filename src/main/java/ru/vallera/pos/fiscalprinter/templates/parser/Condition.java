package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;

/**
 * When a line or list is printed; lines and lists may name a condition by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Condition {

	@XmlAttribute(name = "id")
	@XmlID
	private String id;
	@XmlElement(name = "operand")
	private Operand operand;

	public Operand getOperand() {
		return operand;
	}
}
