package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;

/**
 * What the status bar sends to the browser: its tool icons shown or hidden.
 */
public interface StatusEventSource extends EventSource {

	void showTool(int toolId, IconSkin icon);

	void hideTool(int toolId);
}
