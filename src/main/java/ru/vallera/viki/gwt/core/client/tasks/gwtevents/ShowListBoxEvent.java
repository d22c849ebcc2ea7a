/*
 * Wraps a ShowListBoxTask in a GWT event; its handlers get the task through showListBox.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowListBoxTask;

/**
 * Event that hands a {@link ShowListBoxTask} to the views.
 */
public class ShowListBoxEvent extends AbstractEvent<ShowListBoxTask, ShowListBoxEvent.Handler> {

	/**
	 * Static, so every ShowListBoxEvent shares this key; getAssociatedType returns it for the bus
	 * to find handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowListBoxEvent(ShowListBoxTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.showListBox(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showListBox(ShowListBoxTask task);
	}
}
