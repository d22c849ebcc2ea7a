/*
 * Carries a ShowPaymentDialogTask over the GWT event bus: handlers registered under TYPE receive
 * the task through showPaymentDialog when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowPaymentDialogTask;

/**
 * Event that hands a {@link ShowPaymentDialogTask} to the views.
 */
public class ShowPaymentDialogEvent extends AbstractEvent<ShowPaymentDialogTask, ShowPaymentDialogEvent.Handler> {

	/**
	 * Shared key for the class. It is returned by getAssociatedType and used when adding handlers
	 * for this event.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowPaymentDialogEvent(ShowPaymentDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showPaymentDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showPaymentDialog(ShowPaymentDialogTask task);
	}
}
