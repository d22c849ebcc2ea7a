package ru.vallera.pos.fiscalprinter.templates.parser;

import javax.xml.bind.annotation.XmlEnum;

/**
 * Font of a template line.
 */
@XmlEnum
public enum Font {
	DEFAULT, NORMAL, SMALL, DOUBLEHEIGHT, DOUBLEWIDTH, DOUBLE, UNDERLINE;
}
