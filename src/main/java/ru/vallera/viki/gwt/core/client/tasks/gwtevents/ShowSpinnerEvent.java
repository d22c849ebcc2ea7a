/*
 * Carries a ShowSpinnerTask over the GWT event bus: handlers registered under TYPE receive the
 * task through showSpinner when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowSpinnerTask;

/**
 * Event that hands a {@link ShowSpinnerTask} to the views.
 */
public class ShowSpinnerEvent extends AbstractEvent<ShowSpinnerTask, ShowSpinnerEvent.Handler> {

	/**
	 * A key distinct from every other event's key. getAssociatedType returns it for dispatch.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowSpinnerEvent(ShowSpinnerTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showSpinner(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showSpinner(ShowSpinnerTask task);
	}
}
