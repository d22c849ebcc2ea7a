package ru.vallera.pos.fiscalprinter.datastruct.documents;

/**
 * Style of a text row: plain, or a separator line.
 */
public enum TextStyle {
	NORMAL, LINE_TEXT;
}
