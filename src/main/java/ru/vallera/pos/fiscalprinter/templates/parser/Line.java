/*
 * Binds one template line: its print condition, given inline or by id, then its font, alignment
 * and flag, and finally its cells in order.
 */
package ru.vallera.pos.fiscalprinter.templates.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * A template line: cells of text, document values and functions, printed in one font.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Line {

	@XmlElement(name = "condition")
	private Condition condition;
	/**
	 * JAXB resolves the id to the Condition object elsewhere in the same XML whose id attribute
	 * matches it.
	 */
	@XmlAttribute(name = "conditionId")
	@XmlIDREF
	private Condition conditionId;
	/**
	 * Font and align stay null when their attributes are absent; the setters let code change them
	 * after parsing.
	 */
	@XmlAttribute(name = "font")
	private Font font;
	@XmlAttribute(name = "align")
	private Aligns align;
	@XmlAttribute(name = "multyple")
	private Boolean multyple;
	/**
	 * Text, element and function children go into one list in the order they appear, each as its
	 * own LineCell subclass, so the printed layout follows the XML order.
	 */
	@XmlElements({
		@XmlElement(name = "text", type = Text.class),
		@XmlElement(name = "element", type = Element.class),
		@XmlElement(name = "function", type = Function.class)
	})
	private List<LineCell> textOrElementOrFunction = new ArrayList<>();

	public Condition getCondition() {
		return condition;
	}

	public Condition getConditionId() {
		return conditionId;
	}

	public Font getFont() {
		return font;
	}

	public void setFont(Font font) {
		this.font = font;
	}

	public Aligns getAlign() {
		return align;
	}

	public void setAlign(Aligns align) {
		this.align = align;
	}

	/**
	 * Returns the flag as bound, null when the attribute is absent, unlike LineCell.getTrim.
	 */
	public Boolean isMultyple() {
		return multyple;
	}

	public List<LineCell> getTextOrElementOrFunction() {
		return textOrElementOrFunction;
	}
}
