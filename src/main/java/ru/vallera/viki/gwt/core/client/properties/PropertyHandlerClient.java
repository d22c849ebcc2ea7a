package ru.vallera.viki.gwt.core.client.properties;

/**
 * What the browser sends about properties (nothing: values come back through the entities' shadows).
 */
public interface PropertyHandlerClient {
}
