package ru.vallera.viki.gwt.core.client.eventsources;

import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Sends changed properties to the browser and tells it which entities are gone.
 */
public interface PropertyEventSource extends EventSource {

	void firePropertyChange(VikiClientProperty<?> property);

	void fireMortuaryIsFull(Integer[] graves);
}
