/*
 * Info that carries one text, with a fluent setter that subclasses either override or inherit.
 */
package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info holding one text.
 */
public class TextInfo extends Info {

	private String text;

	public TextInfo() {
	}

	public TextInfo(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public TextInfo setText(String text) {
		this.text = text;
		return this;
	}

	@Override
	public String toString() {
		// A null text prints as the word null inside the quotes.
		return "TextInfo{text='" + text + "'}";
	}
}
