/*
 * Serves the header's RPC calls by passing each one to the HeaderClient, with getClientSync
 * waiting until the UI is registered. As the header's event source, it turns kebab menu updates
 * into events for the browser.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.HeaderEventSource;
import ru.vallera.viki.gwt.core.client.places.HeaderClient;
import ru.vallera.viki.gwt.core.client.tasks.header.HeaderTask;
import ru.vallera.viki.gwt.core.client.tasks.header.MainMenuTask;
import ru.vallera.viki.gwt.server.rpc.HeaderService;

/**
 * Header of the application: its task and clicks go to the header client, the kebab menu to the
 * browser.
 */
public class HeaderServiceImpl extends EventSourceService<HeaderClient, HeaderEventSource> implements HeaderService, HeaderEventSource {

	public HeaderServiceImpl() {
		// The method reference picks the header part out of the registered UI; the base class
		// applies it once the UI is ready.
		super(GwtUIClient::getHeaderClient);
	}

	@Override
	protected HeaderEventSource getInvoker() {
		return this;
	}

	@Override
	public HeaderTask getHeaderTask() {
		// Blocks until the UI is registered, then returns the client's task as it is.
		return getClientSync().getHeaderTask();
	}

	@Override
	public void fireWidgetIsReady() {
		getClientSync().fireWidgetIsReady();
	}

	@Override
	public void fireGroupSelected(int groupId) {
		getClientSync().fireGroupSelected(groupId);
	}

	@Override
	public void updateKebabMenu(MainMenuTask task) {
		// setKebab(true) marks the task before sending, and the task it returns is what goes to
		// the browser.
		sendEvent(task.setKebab(true));
	}
}
