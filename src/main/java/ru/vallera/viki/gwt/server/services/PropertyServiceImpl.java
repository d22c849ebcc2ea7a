/*
 * Acts as the property handler's event source. Property changes and a full mortuary are turned
 * into events and sent through the event transfer to the browser, and each send waits until the
 * transfer exists.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.PropertyEventSource;
import ru.vallera.viki.gwt.core.client.properties.PropertyHandlerClient;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.MortuaryIsFillTask;

/**
 * Properties: the property handler's changes go to the browser as events (the browser sends
 * nothing here).
 */
public class PropertyServiceImpl extends EventSourceService<PropertyHandlerClient, PropertyEventSource> implements PropertyEventSource {

	public PropertyServiceImpl() {
		super(GwtUIClient::getPropertyHandlerClient);
	}

	@Override
	protected PropertyEventSource getInvoker() {
		return this;
	}

	@Override
	public void firePropertyChange(VikiClientProperty<?> property) {
		// The property itself is the event sent; no wrapper task is made.
		sendEvent(property);
	}

	@Override
	public void fireMortuaryIsFull(Integer[] graves) {
		// graves goes into the task as it is, with no copy or check here.
		sendEvent(new MortuaryIsFillTask(graves));
	}
}
