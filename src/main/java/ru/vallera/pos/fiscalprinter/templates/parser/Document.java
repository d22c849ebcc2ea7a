/*
 * The root of a parsed template: JAXB adds one Section per section element, in XML order, to a
 * list that starts empty and stays empty when there are none.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A print template (XML): named sections of lines.
 */
@XmlRootElement(name = "document")
@XmlAccessorType(XmlAccessType.FIELD)
public class Document {

	@XmlElement(name = "section")
	private List<Section> section = new ArrayList<>();

	public List<Section> getSection() {
		return section;
	}
}
