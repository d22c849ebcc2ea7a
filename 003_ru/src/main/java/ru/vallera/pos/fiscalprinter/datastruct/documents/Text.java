/*
 * Represents one text row with a size and style, and can be made from or turned into a FontLine.
 * When built from a FontLine it keeps that line and derives its size from the line's font; sizes
 * turn back into fonts through convertSize.
 */
package ru.vallera.pos.fiscalprinter.datastruct.documents;

import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.fiscalprinter.FontLine;

/**
 * Текстовая строка документа с размером и стилем шрифта.
 */
public class Text extends Row {

	private FontLine fontLine;

	private TextSize size;
	private TextStyle style;

	/**
	 * Leaves the value to Row's no-argument constructor and sets NORMAL size and style.
	 */
	public Text() {
		size = TextSize.NORMAL;
		style = TextStyle.NORMAL;
	}

	public Text(String value) {
		super(value);
		size = TextSize.NORMAL;
		style = TextStyle.NORMAL;
	}

	public Text(String value, TextSize size) {
		super(value);
		this.size = size;
		style = TextStyle.NORMAL;
	}

	public Text(String value, TextSize size, TextStyle style) {
		super(value);
		this.size = size;
		this.style = style;
	}

	/**
	 * Сохраняет исходный FontLine и берет размер из его шрифта
	 * */
	public Text(FontLine fontLine) {
		super(fontLine.getContent());
		this.fontLine = fontLine;

		switch (this.fontLine.getFont()) {
			case DOUBLE:
				size = TextSize.DOUBLE;
				break;
			case DOUBLEHEIGHT:
				size = TextSize.DOUBLE_HEIGHT;
				break;
			case DOUBLEWIDTH:
				size = TextSize.DOUBLE_WIDTH;
				break;
			case SMALL:
				size = TextSize.SMALL;
				break;
			case NORMAL:
				size = TextSize.NORMAL;
				break;
			// Any font outside the five listed falls back to NORMAL size, yet getFont still
			// returns the kept line's own font.
			default:
				size = TextSize.NORMAL;
				break;
		}
	}


	public TextSize getSize() {
		return size;
	}

	public void setSize(TextSize size) {
		this.size = size;
	}

	public TextStyle getStyle() {
		return style;
	}

	public void setStyle(TextStyle style) {
		this.style = style;
	}

	/**
	 * Compares the value through Row.equals plus size and style; the kept FontLine is ignored, so
	 * texts made from different lines can be equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		Text text = (Text)o;
		return super.equals(o) &&
					   size == text.size &&
					   style == text.style;
	}

	@Override
	public String toString() {
		return "Text {" +
					   "value=" + getValue() +
					   ", size=" + size +
					   ", style=" + style +
					   '}';
	}

	/**
	 * The font of the line this text was made from, else the font of its size.
	 */
	public Font getFont() {
		return fontLine != null ? fontLine.getFont() : convertSize(getSize());
	}

	/**
	 * Преобразование в FontLine
	 * */
	public FontLine convertToFontLine() {
		// Builds a new FontLine from the value and size even when one is kept; getFontLine returns
		// the kept line instead.
		FontLine result = new FontLine(getValue());
		result.setFont(convertSize(getSize()));
		return result;
	}

	private Font convertSize(TextSize font) {
		switch (font) {
			case SMALL:
				return Font.SMALL;
			case DOUBLE_WIDTH:
				return Font.DOUBLEWIDTH;
			case DOUBLE_HEIGHT:
				return Font.DOUBLEHEIGHT;
			case DOUBLE:
				return Font.DOUBLE;
			default:
				return Font.NORMAL;
		}
	}

	/**
	 * Исходный FontLine либо новый по значению строки
	 * */
	public FontLine getFontLine() {
		return fontLine != null ? fontLine : new FontLine(getValue());
	}
}
