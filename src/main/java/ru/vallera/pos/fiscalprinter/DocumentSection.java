package ru.vallera.pos.fiscalprinter;

import java.util.List;

/**
 * A named section of a document made from a print template, as lines to print.
 */
public class DocumentSection {

	private final String name;
	private final List<FontLine> content;

	public DocumentSection(String name, List<FontLine> content) {
		this.name = name;
		this.content = content;
	}

	public String getName() {
		return name;
	}

	public List<FontLine> getContent() {
		return content;
	}
}
