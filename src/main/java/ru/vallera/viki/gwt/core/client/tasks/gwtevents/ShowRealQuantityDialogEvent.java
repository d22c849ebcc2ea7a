/*
 * Carries a ShowRealQuantityDialogTask over the GWT event bus: handlers registered under TYPE
 * receive the task through showRealQuantityDialog when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowRealQuantityDialogTask;

/**
 * Event that hands a {@link ShowRealQuantityDialogTask} to the views.
 */
public class ShowRealQuantityDialogEvent extends AbstractEvent<ShowRealQuantityDialogTask, ShowRealQuantityDialogEvent.Handler> {

	/**
	 * Shared key for every ShowRealQuantityDialogEvent. getAssociatedType returns it, so the bus
	 * calls only the handlers added under it.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowRealQuantityDialogEvent(ShowRealQuantityDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showRealQuantityDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showRealQuantityDialog(ShowRealQuantityDialogTask task);
	}
}
