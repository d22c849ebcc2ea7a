/*
 * Bridges application properties to the client widget and reacts when the Mortuary reports full
 * graves. Each registered server property pushes its new values into the paired client property
 * and fires a change through the event source.
 */
package ru.vallera.viki.gwt.ui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.gwt.core.client.eventsources.PropertyEventSource;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.entities.GravesFullListener;
import ru.vallera.viki.gwt.entities.Mortuary;
import ru.vallera.viki.gwt.entities.VikiProperty;
import ru.vallera.viki.gwt.main.HasEventSourceClientImpl;
import ru.vallera.viki.gwt.main.properties.PropertyHandler;

/**
 * Работа с property
 */
class PropertyHandlerImpl extends HasEventSourceClientImpl<PropertyEventSource> implements PropertyHandler, GravesFullListener {

	private static final Logger log = LoggerFactory.getLogger(PropertyHandlerImpl.class);

	PropertyHandlerImpl() {
		// Registration happens in the constructor, so each instance is added as a listener as soon
		// as it exists.
		Mortuary.INSTANCE.addGravesFullListener(this);
	}

	@Override
	public <P> void registerProperty(VikiProperty<P> serverProperty, VikiClientProperty<P> clientProperty) {
		serverProperty.setClientListener(newValue -> {
			// The client value is updated before the change is fired, so the fired property
			// already holds newValue.
			clientProperty.setValue(newValue);
			getEventSourceSync().firePropertyChange(clientProperty);
		});
	}

	@Override
	public void onGravesIsFull(Integer[] graves) {
		getEventSourceSync().fireMortuaryIsFull(graves);
		log.debug("Cleared property maps");
	}
}
