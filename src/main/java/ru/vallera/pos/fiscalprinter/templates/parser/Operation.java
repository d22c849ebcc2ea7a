/*
 * Binds one arithmetic operation: key selects plus, minus, multiply or divide, and var children
 * become VarArithmetic entries in XML order; a var may hold another operation, so expressions
 * nest.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * An arithmetic operation over two values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Operation {

	@XmlAttribute(name = "key")
	private ArithmeticOperations key;
	@XmlElement(name = "var")
	private List<VarArithmetic> varArithmetic = new ArrayList<>();

	public ArithmeticOperations getKey() {
		return key;
	}

	public List<VarArithmetic> getVarArithmetic() {
		return varArithmetic;
	}
}
