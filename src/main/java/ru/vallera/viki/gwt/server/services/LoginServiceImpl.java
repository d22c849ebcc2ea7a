/*
 * Passes the login place's RPC calls, the PIN input and the task request, to the LoginPlaceClient;
 * each call waits until the UI is registered. As an event source it only registers itself.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.tasks.LoginTask;
import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.EventSource;
import ru.vallera.viki.gwt.core.client.places.LoginPlaceClient;
import ru.vallera.viki.gwt.server.rpc.LoginService;

/**
 * Login place. The browser's calls go to the place's client; it sends no events.
 */
public class LoginServiceImpl extends EventSourceService<LoginPlaceClient, EventSource> implements LoginService, EventSource {

	public LoginServiceImpl() {
		super(GwtUIClient::getLoginPlaceClient);
	}

	@Override
	protected EventSource getInvoker() {
		return this;
	}

	@Override
	public void onPinInput(String pin) {
		// Blocks until the place's client exists, then hands over the PIN string unchanged; the
		// browser gets no result.
		getClientSync().onPinInput(pin);
	}

	@Override
	public LoginTask getTask() {
		return getClientSync().getLoginTask();
	}
}
