package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Operations of a template function.
 */
@XmlEnum
public enum ArithmeticOperations {
	PLUS, MINUS, MULTIPLY, DIVIDE;
}
