package ru.vallera.pos.fiscalprinter;

import java.io.Serializable;

import ru.vallera.pos.fiscalprinter.datastruct.documents.Text;

/**
 * One printed line and its font.
 */
public class FontLine implements Serializable {

	private static final long serialVersionUID = 1L;

	private String content;
	private Font font = Font.NORMAL;

	public FontLine(String content) {
		this.content = content;
	}

	public FontLine(String content, Font font) {
		this.content = content;
		this.font = font;
	}

	public String getContent() {
		return content;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	/**
	 * The line as a printable text row in its font.
	 */
	public Text convertToText() {
		return new Text(this);
	}

	@Override
	public String toString() {
		return content;
	}
}
