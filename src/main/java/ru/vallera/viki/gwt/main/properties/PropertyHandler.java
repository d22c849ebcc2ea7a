package ru.vallera.viki.gwt.main.properties;

import ru.vallera.viki.gwt.core.client.commons.HasEventSourceClient;
import ru.vallera.viki.gwt.core.client.eventsources.PropertyEventSource;
import ru.vallera.viki.gwt.core.client.properties.PropertyHandlerClient;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.entities.VikiProperty;

/**
 * Sends the changes of server properties to their browser copies.
 */
public interface PropertyHandler extends PropertyHandlerManager, PropertyHandlerClient, HasEventSourceClient<PropertyEventSource> {
	<P> void registerProperty(VikiProperty<P> serverProperty, VikiClientProperty<P> clientProperty);
}
