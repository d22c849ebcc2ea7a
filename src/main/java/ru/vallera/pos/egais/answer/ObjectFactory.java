package ru.vallera.pos.egais.answer;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Lets JAXBContext.newInstance be given this package by name.
 */
@XmlRegistry
public class ObjectFactory {

	public Answer createAnswer() {
		return new Answer();
	}

	public AnswerURL createAnswerURL() {
		return new AnswerURL();
	}
}
