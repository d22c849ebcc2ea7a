/*
 * Attributes shared by the three cell kinds; @XmlTransient keeps this class out of the XML
 * mapping, so its fields are bound as attributes of each subclass's element.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A cell of a template line: width, alignment, padding and wrapping.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class LineCell {

	@XmlAttribute(name = "align")
	private Aligns align;
	/**
	 * Filler and prefix use the same set of padding characters.
	 */
	@XmlAttribute(name = "filler")
	private Fillers filler;
	@XmlAttribute(name = "prefix")
	private Fillers prefix;
	@XmlAttribute(name = "multyple")
	private Boolean multyple;
	@XmlAttribute(name = "clip")
	private Boolean clip;
	/**
	 * Width is a BigDecimal, so a fractional width such as 0.5 is kept as written; null when
	 * absent.
	 */
	@XmlAttribute(name = "width")
	private BigDecimal width;
	@XmlAttribute(name = "trim")
	private Boolean trim;

	public Aligns getAlign() {
		return align;
	}

	public void setAlign(Aligns align) {
		this.align = align;
	}

	public Fillers getFiller() {
		return filler;
	}

	public void setFiller(Fillers filler) {
		this.filler = filler;
	}

	public Fillers getPrefix() {
		return prefix;
	}

	public void setPrefix(Fillers prefix) {
		this.prefix = prefix;
	}

	/**
	 * Boolean getters here return null when the attribute is absent; only getTrim converts that to
	 * false.
	 */
	public Boolean isMultyple() {
		return multyple;
	}

	public void setMultyple(Boolean multyple) {
		this.multyple = multyple;
	}

	public Boolean isClip() {
		return clip;
	}

	public BigDecimal getWidth() {
		return width;
	}

	public void setWidth(BigDecimal width) {
		this.width = width;
	}

	/**
	 * Whether the cell takes only the room its value needs; false when not given.
	 */
	public Boolean getTrim() {
		// Only an explicit true gives true: both null and false give false, so callers can unbox
		// the result without a null check.
		return trim != null && trim;
	}

	public void setTrim(Boolean trim) {
		this.trim = trim;
	}
}
