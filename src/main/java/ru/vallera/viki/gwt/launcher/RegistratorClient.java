/*
 * Browser-service side of the registrator: a callback for when the UI client is ready, and the bus
 * that carries tasks to the UI.
 */
package ru.vallera.viki.gwt.launcher;

import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.eventbus.ToUIEventBus;

/**
 * Browser service side of the registrator.
 */
public interface RegistratorClient {
	void onUIClientReady(Consumer<GwtUIClient> onReady);

	ToUIEventBus getToUIEventBus();
}
