/*
 * Passes the panic place's RPC calls to the PanicPlaceClient. getTask returns the dialog to show,
 * and firePanic hands over an error the browser reported as a SerializableThrowable. Each call
 * waits until the UI is registered.
 */
package ru.vallera.viki.gwt.server.services;

import com.google.gwt.core.shared.SerializableThrowable;

import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;
import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.EventSource;
import ru.vallera.viki.gwt.core.client.places.PanicPlaceClient;
import ru.vallera.viki.gwt.server.rpc.PanicService;

/**
 * Panic place. The browser's calls go to the place's client; it sends no events.
 */
public class PanicServiceImpl extends EventSourceService<PanicPlaceClient, EventSource> implements PanicService, EventSource {

	public PanicServiceImpl() {
		super(GwtUIClient::getPanicPlaceClient);
	}

	@Override
	protected EventSource getInvoker() {
		return this;
	}

	@Override
	public ShowSimpleDialogTask getTask() {
		return getClientSync().getTask();
	}

	@Override
	public void firePanic(SerializableThrowable error) {
		// Blocks until the client is set, so an error reported before the UI is ready is delivered
		// once it is, not dropped.
		getClientSync().firePanic(error);
	}
}
