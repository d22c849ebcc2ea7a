package ru.vallera.viki.gwt.core.client.tasks.header;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.transfer.Event;

/**
 * Shows a tool of the status bar with an icon, or hides it (no icon).
 */
public class StatusToolTask implements Event {

	private int toolId;
	private IconSkin icon;

	public StatusToolTask() {
	}

	public StatusToolTask(int toolId, IconSkin icon) {
		this.toolId = toolId;
		this.icon = icon;
	}

	public int getToolId() {
		return toolId;
	}

	public IconSkin getIcon() {
		return icon;
	}
}
