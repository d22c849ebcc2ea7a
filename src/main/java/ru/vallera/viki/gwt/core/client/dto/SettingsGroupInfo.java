package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of a group of settings items: its caption.
 */
public class SettingsGroupInfo extends Info {

	private String caption;

	public String getCaption() {
		return caption;
	}

	public SettingsGroupInfo setCaption(String caption) {
		this.caption = caption;
		return this;
	}
}
