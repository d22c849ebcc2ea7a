/*
 * A mutable holder filled one field at a time through three setters: the test session, the
 * operator's card and a map of parameter values keyed by FieldID. Values are stored as given, with
 * no check or copy.
 */
package ru.vallera.viki.factory.data;

import java.util.Map;

import ru.vallera.viki.factory.data.entities.FieldID;

/**
 * What a finished test reports to the factory server.
 */
public class TestResult {
	private TestSessionID sessionID;
	private String operatorCard;
	private Map<FieldID, String> requiredFields;

	public void setSessionID(TestSessionID sessionID) {
		this.sessionID = sessionID;
	}

	public void setOperatorCard(String operatorCard) {
		this.operatorCard = operatorCard;
	}

	public void setRequiredFields(Map<FieldID, String> requiredFields) {
		this.requiredFields = requiredFields;
	}
}
