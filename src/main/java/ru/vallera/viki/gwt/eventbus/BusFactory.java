package ru.vallera.viki.gwt.eventbus;

/**
 * Holds the event buses of the UI.
 */
public class BusFactory {

	private final ToUIEventBus toUIEventBus = new ToUIEventBus();

	public ToUIEventBus getToUIEventBus() {
		return toUIEventBus;
	}
}
