/*
 * Carries a ShowMoneyDialogTask over the GWT event bus: handlers registered under TYPE receive the
 * task through showMoneyDialog when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowMoneyDialogTask;

/**
 * Event that hands a {@link ShowMoneyDialogTask} to the views.
 */
public class ShowMoneyDialogEvent extends AbstractEvent<ShowMoneyDialogTask, ShowMoneyDialogEvent.Handler> {

	/**
	 * A key distinct from every other event's key. Handlers added under it get only this event.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowMoneyDialogEvent(ShowMoneyDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showMoneyDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showMoneyDialog(ShowMoneyDialogTask task);
	}
}
