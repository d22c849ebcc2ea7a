/*
 * Wraps a MainMenuTask from the header package in a GWT event delivered to handlers through
 * showMenu.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.header.MainMenuTask;

/**
 * Event that hands a {@link MainMenuTask} to the views.
 */
public class MainMenuEvent extends AbstractEvent<MainMenuTask, MainMenuEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public MainMenuEvent(MainMenuTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * GWT calls this once for every handler registered under TYPE, each getting the same task.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.showMenu(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showMenu(MainMenuTask task);
	}
}
