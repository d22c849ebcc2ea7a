/*
 * Builds an EDO contact with chained calls that return this. Requisites are added one pair at a
 * time and keep their insertion order in the LinkedHashMap.
 */
package ru.vallera.viki.gwt.core.client.dto;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An EDO contact (counterparty): its name, status, requisites (title to value) and whether it has
 * an error.
 */
public class EdoContactInfo extends Info {

	private String name;
	private String status;
	private LinkedHashMap<String, String> requisites = new LinkedHashMap<>();
	private boolean failed;

	public String getName() {
		return name;
	}

	public EdoContactInfo setName(String name) {
		this.name = name;
		return this;
	}

	public String getStatus() {
		return status;
	}

	public EdoContactInfo setStatus(String status) {
		this.status = status;
		return this;
	}

	/**
	 * Returns the map itself, not a copy, so any change made through it alters this contact.
	 */
	public Map<String, String> getRequisites() {
		return requisites;
	}

	public EdoContactInfo addRequisite(String title, String value) {
		// A repeated title replaces its value but keeps its first position.
		requisites.put(title, value);
		return this;
	}

	public boolean isFailed() {
		return failed;
	}

	public EdoContactInfo setFailed(boolean failed) {
		this.failed = failed;
		return this;
	}
}
