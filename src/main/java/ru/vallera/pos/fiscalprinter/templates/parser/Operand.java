/*
 * Binds one logical operation: key selects the operation, and each var child becomes a VarLogical
 * in XML order; a var may hold another operand, so conditions nest.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A logical operation over two operands.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Operand {

	@XmlAttribute(name = "key")
	private LogicalOperations key;
	/**
	 * Starts empty; JAXB adds one entry per var child.
	 */
	@XmlElement(name = "var")
	private List<VarLogical> varLogical = new ArrayList<>();

	public LogicalOperations getKey() {
		return key;
	}

	public List<VarLogical> getVarLogical() {
		return varLogical;
	}
}
