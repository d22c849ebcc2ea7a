package ru.vallera.viki.gwt.core.client.properties;

/**
 * Listener of a client property value.
 */
public interface VikiPropertyListener<T> {
	void onChange(T value);
}
