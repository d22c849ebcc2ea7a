/*
 * Serves the status bar. The status task request waits for the StatusClient and asks it for the
 * task. As the bar's event source, it sends tool show and hide changes to the browser as
 * StatusToolTask events.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.eventsources.StatusEventSource;
import ru.vallera.viki.gwt.core.client.places.StatusClient;
import ru.vallera.viki.gwt.core.client.tasks.header.StatusTask;
import ru.vallera.viki.gwt.core.client.tasks.header.StatusToolTask;
import ru.vallera.viki.gwt.server.rpc.StatusService;

/**
 * Status bar: its task comes from the status client, its tools are shown and hidden in the browser.
 */
public class StatusServiceImpl extends EventSourceService<StatusClient, StatusEventSource> implements StatusService, StatusEventSource {

	public StatusServiceImpl() {
		super(GwtUIClient::getStatusClient);
	}

	@Override
	protected StatusEventSource getInvoker() {
		return this;
	}

	@Override
	public StatusTask getStatusTask() {
		// Blocks until the UI is registered; the task comes from the client each time and is not
		// cached.
		return getClientSync().getStatusTask();
	}

	@Override
	public void showTool(int toolId, IconSkin icon) {
		// toolId names the tool; the icon is its look in the browser.
		sendEvent(new StatusToolTask(toolId, icon));
	}

	@Override
	public void hideTool(int toolId) {
		// Hiding sends the same task type as showTool but with a null icon, so the icon alone
		// tells the two apart.
		sendEvent(new StatusToolTask(toolId, null));
	}
}
