/*
 * Binds a value cell: the element's text is the key of a document value, and its attributes
 * control how a number is shown; JAXB reads them all through the fields.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

/**
 * A cell showing a value of the document, named by its key, with number formatting.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Element extends LineCell {

	@XmlValue
	private String value;
	/**
	 * Any attribute left out of the XML stays null here, including precision and formatthousand,
	 * so every reader must handle the absent case.
	 */
	@XmlAttribute(name = "precision")
	private Integer precision;
	@XmlAttribute(name = "leadingzero")
	private BigInteger leadingzero;
	@XmlAttribute(name = "formatthousand")
	private Boolean formatthousand;
	@XmlAttribute(name = "defaultText")
	private String defaultText;

	public String getValue() {
		return value;
	}

	public Integer getPrecision() {
		return precision;
	}

	public BigInteger getLeadingzero() {
		return leadingzero;
	}

	public Boolean getFormatthousand() {
		return formatthousand;
	}

	public String getDefaultText() {
		return defaultText;
	}
}
