package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.eventsources.StatusEventSource;

/**
 * An icon of the status bar (Wi-Fi, cloud, scales...) shown in one of its skins or hidden. The
 * state set before the browser is there is sent once it is.
 */
public class StatusTool {

	private final int id;
	private final IconSkin[] icons;
	private StatusEventSource invoker;
	private IconSkin shown;

	public StatusTool(int id, IconSkin... icons) {
		this.id = id;
		this.icons = icons;
	}

	public synchronized void setInvoker(StatusEventSource invoker) {
		this.invoker = invoker;
		if (shown != null) {
			invoker.showTool(id, shown);
		}
	}

	/**
	 * Shows the tool's first skin.
	 */
	public void show() {
		show(icons[0]);
	}

	public synchronized void show(IconSkin icon) {
		shown = icon;
		if (invoker != null) {
			invoker.showTool(id, icon);
		}
	}

	public synchronized void hide() {
		shown = null;
		if (invoker != null) {
			invoker.hideTool(id);
		}
	}
}
