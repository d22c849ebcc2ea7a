package ru.vallera.viki.gwt.main.properties;

import ru.vallera.viki.gwt.main.Manager;

/**
 * Program side of the property handler.
 */
public interface PropertyHandlerManager extends Manager {
}
