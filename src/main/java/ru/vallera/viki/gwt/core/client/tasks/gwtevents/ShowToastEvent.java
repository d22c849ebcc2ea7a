/*
 * Carries a ShowToastTask over the GWT event bus: handlers registered under TYPE receive the task
 * through showToast when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowToastTask;

/**
 * Event that hands a {@link ShowToastTask} to the views.
 */
public class ShowToastEvent extends AbstractEvent<ShowToastTask, ShowToastEvent.Handler> {

	/**
	 * Shared key for the class. Handlers must be added under it to receive toasts.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowToastEvent(ShowToastTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showToast(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showToast(ShowToastTask task);
	}
}
