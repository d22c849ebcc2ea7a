/*
 * Carries a ShowMainSettingsPageTask over the GWT event bus: when the event is fired, each handler
 * registered under TYPE receives the task through showMainSettingsPage.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowMainSettingsPageTask;

/**
 * Event that hands a {@link ShowMainSettingsPageTask} to the views.
 */
public class ShowMainSettingsPageEvent extends AbstractEvent<ShowMainSettingsPageTask, ShowMainSettingsPageEvent.Handler> {

	/**
	 * One shared key for the whole class. getAssociatedType returns it, so the bus calls only
	 * handlers added under this key.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowMainSettingsPageEvent(ShowMainSettingsPageTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showMainSettingsPage(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showMainSettingsPage(ShowMainSettingsPageTask task);
	}
}
