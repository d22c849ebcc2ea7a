/*
 * Carries a ShowMessageTask over the GWT event bus: handlers registered under TYPE receive the
 * task through showMessage when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowMessageTask;

/**
 * Event that hands a {@link ShowMessageTask} to the views.
 */
public class ShowMessageEvent extends AbstractEvent<ShowMessageTask, ShowMessageEvent.Handler> {

	/**
	 * Shared key for every ShowMessageEvent. getAssociatedType returns it so the bus finds the
	 * matching handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowMessageEvent(ShowMessageTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showMessage(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showMessage(ShowMessageTask task);
	}
}
