package ru.vallera.pos.fiscalprinter.templates.parser;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlIDREF;

/**
 * Lines printed for each item, under a condition given inline or by the id of a condition.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AbstractList {

	@XmlElement(name = "condition")
	private Condition condition;
	@XmlAttribute(name = "conditionId")
	@XmlIDREF
	private Condition conditionId;
	@XmlElement(name = "header")
	private AbstractList header;
	@XmlElement(name = "footer")
	private AbstractList footer;
	@XmlElement(name = "line")
	private List<Line> line = new ArrayList<>();

	public Condition getCondition() {
		return condition;
	}

	public Condition getConditionId() {
		return conditionId;
	}

	/**
	 * Lines printed once before the items.
	 */
	public AbstractList getHeader() {
		return header;
	}

	/**
	 * Lines printed once after the items.
	 */
	public AbstractList getFooter() {
		return footer;
	}

	public List<Line> getLine() {
		return line;
	}
}
