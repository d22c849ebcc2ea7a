package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Alignment of a template line or cell.
 */
@XmlEnum
public enum Aligns {
	LEFT, RIGHT, CENTER;
}
