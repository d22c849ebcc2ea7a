package ru.vallera.pos.fiscalprinter.templates.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A named section of a template: plain lines and a list repeated for each item of the document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Section {

	@XmlAttribute(name = "id")
	private String id;
	@XmlElement(name = "list")
	private AbstractList list;
	@XmlElement(name = "line")
	private List<Line> line = new ArrayList<>();

	public String getId() {
		return id;
	}

	public AbstractList getList() {
		return list;
	}

	public List<Line> getLine() {
		return line;
	}
}
