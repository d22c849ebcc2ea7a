/*
 * Pairs each of the five text sizes with the printer font it corresponds to; toFont returns that
 * font.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import ru.vallera.pos.fiscalprinter.Font;

public enum TextSize {
	NORMAL(Font.NORMAL),
	SMALL(Font.SMALL),
	DOUBLE_WIDTH(Font.DOUBLEWIDTH),
	DOUBLE_HEIGHT(Font.DOUBLEHEIGHT),
	DOUBLE(Font.DOUBLE);

	private Font font;


	TextSize(Font font) {
		this.font = font;
	}

	public Font toFont() {
		return font;
	}
}
