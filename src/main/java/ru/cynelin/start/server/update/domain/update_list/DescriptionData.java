package ru.cynelin.start.server.update.domain.update_list;

import java.util.List;

import ru.cynelin.start.server.update.domain.ServerInfo;

/**
 * What an update brings: a notification text and the blocks of its description.
 */
public class DescriptionData {
	private String notificationText;
	private List<ServerInfo> info;

	public String getNotificationText() {
		return notificationText;
	}

	public List<ServerInfo> getInfo() {
		return info;
	}

	public DescriptionData setInfo(List<ServerInfo> info) {
		this.info = info;
		return this;
	}
}
