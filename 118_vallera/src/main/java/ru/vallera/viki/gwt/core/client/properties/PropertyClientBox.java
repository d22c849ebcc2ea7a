/*
 * Keeps, for one entity, the registered properties and one listener per property id. addListener
 * stores both and calls the listener at once with the current value. fireEvent copies an incoming
 * value into the stored property and notifies its listener. removeProperty and clear drop entries.
 */
package ru.vallera.viki.gwt.core.client.properties;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Контейнер с {@link VikiClientProperty} и их слушателями
 */
public class PropertyClientBox<T> {
    private static final Logger log = Logger.getLogger("PropertyClientBox");

    /**
     * Keyed by property id; a second registration for the same id replaces the earlier listener
     * and property.
     */
    private final Map<Integer, VikiPropertyListener<T>> listeners = new HashMap<>();
    private final Map<Integer, VikiClientProperty<T>> properties = new HashMap<>();

    void addListener(VikiClientProperty<T> property, VikiPropertyListener<T> propertyListener) {
        listeners.put(property.getId(), propertyListener);
        properties.put(property.getId(), property);
        //сразу дернем событие
        propertyListener.onChange(property.getValue());
    }

    /**
     * The incoming object may be another instance with the same id; only its value is copied into
     * the stored one, so holders of the stored instance see the update.
     */
    public void fireEvent(VikiClientProperty property) {
        // Any exception from the lookup, setValue or the listener is logged and not rethrown to
        // the caller.
        try {
            VikiClientProperty<T> clientProperty = properties.get(property.getId());
            if (clientProperty == null) {
                log.warning("Failed set value to " + property.getValue() + ". Property " + property.getId() + " not exists");
                return;
            }

            clientProperty.setValue((T) property.getValue());
            VikiPropertyListener<T> propertyListener = listeners.get(property.getId());
            if (propertyListener != null) {
                propertyListener.onChange((T) property.getValue());
            } else {
                log.warning("Failed set value to " + property.getValue() + ". Listener is null.");
            }

        } catch (Exception e) {
            log.severe("Exception on fire event for " + property);
        }
    }

    public void removeProperty(VikiClientProperty property) {
        try {
            properties.remove(property.getId());
            listeners.remove(property.getId());
        } catch (Exception e) {
            log.severe("Exception on removing property " + property);
        }
    }

    public void clear() {
        properties.clear();
        listeners.clear();
    }
}
