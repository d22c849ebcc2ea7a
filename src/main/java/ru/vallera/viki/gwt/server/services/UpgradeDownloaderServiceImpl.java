/*
 * Answers the upgrade download place's single RPC call by waiting in getClientSync for the
 * UpgradeDownloaderPlaceClient and returning its task. The service registers itself as the event
 * source but sends no events.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;
import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.EventSource;
import ru.vallera.viki.gwt.core.client.places.UpgradeDownloaderPlaceClient;
import ru.vallera.viki.gwt.server.rpc.UpgradeDownloaderService;

/**
 * Upgrade download place. The browser's calls go to the place's client; it sends no events.
 */
public class UpgradeDownloaderServiceImpl extends EventSourceService<UpgradeDownloaderPlaceClient, EventSource> implements UpgradeDownloaderService, EventSource {

	public UpgradeDownloaderServiceImpl() {
		super(GwtUIClient::getUpgradeDownloaderPlaceClient);
	}

	@Override
	protected EventSource getInvoker() {
		// Returning this makes the service the event source the client gets, even though it
		// declares no events of its own.
		return this;
	}

	@Override
	public UpgradeDownloaderTask getTask() {
		return getClientSync().getTask();
	}
}
