/*
 * Carries a ShowSettingsPageTask over the GWT event bus: handlers registered under TYPE receive
 * the task through showSettingsPage when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowSettingsPageTask;

/**
 * Event that hands a {@link ShowSettingsPageTask} to the views.
 */
public class ShowSettingsPageEvent extends AbstractEvent<ShowSettingsPageTask, ShowSettingsPageEvent.Handler> {

	/**
	 * Its own key, distinct from the key of ShowMainSettingsPageEvent, so each settings event
	 * reaches only its own handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowSettingsPageEvent(ShowSettingsPageTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showSettingsPage(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showSettingsPage(ShowSettingsPageTask task);
	}
}
