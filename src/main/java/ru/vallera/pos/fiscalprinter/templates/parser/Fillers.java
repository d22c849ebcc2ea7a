package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Character a template cell is padded with.
 */
@XmlEnum
public enum Fillers {
	SPACE, STAR, EQUALSIGN, DASH, POINT, X;
}
