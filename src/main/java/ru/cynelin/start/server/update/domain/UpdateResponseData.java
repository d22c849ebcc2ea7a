package ru.cynelin.start.server.update.domain;

import ru.cynelin.semver.Version;

/**
 * The newest version of a product known to the update server, with the text to show about it.
 */
public class UpdateResponseData {
	private Version version;
	private String notificationText;

	public Version getVersion() {
		return version;
	}

	public UpdateResponseData setVersion(Version version) {
		this.version = version;
		return this;
	}

	public String getNotificationText() {
		return notificationText;
	}
}
