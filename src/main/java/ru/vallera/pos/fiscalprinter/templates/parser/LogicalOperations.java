package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Operations of a template condition.
 */
@XmlEnum
public enum LogicalOperations {
	AND, OR, EQUAL, NOT_EQUAL, LESS, MORE, NOT_LESS, NOT_MORE;
}
