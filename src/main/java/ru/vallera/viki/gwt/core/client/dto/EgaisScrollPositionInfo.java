package ru.vallera.viki.gwt.core.client.dto;

/**
 * A position of the open document, by its identity.
 */
public class EgaisScrollPositionInfo extends Info {

	private String identity;

	public EgaisScrollPositionInfo() {
	}

	public EgaisScrollPositionInfo(String identity) {
		this.identity = identity;
	}

	public String getIdentity() {
		return identity;
	}
}
