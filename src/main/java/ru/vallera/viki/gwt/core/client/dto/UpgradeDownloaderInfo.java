package ru.vallera.viki.gwt.core.client.dto;

/**
 * Info of the update download screen: its first title (text) and description.
 */
public class UpgradeDownloaderInfo extends TextInfo {

	private String initDescription;

	public UpgradeDownloaderInfo() {
	}

	public UpgradeDownloaderInfo(String title) {
		super(title);
	}

	public String getInitDescription() {
		return initDescription;
	}

	public UpgradeDownloaderInfo setInitDescription(String initDescription) {
		this.initDescription = initDescription;
		return this;
	}
}
