/*
 * Carries a ShowPriceDialogTask over the GWT event bus: handlers registered under TYPE receive the
 * task through showPriceDialog when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowPriceDialogTask;

/**
 * Event that hands a {@link ShowPriceDialogTask} to the views.
 */
public class ShowPriceDialogEvent extends AbstractEvent<ShowPriceDialogTask, ShowPriceDialogEvent.Handler> {

	/**
	 * A key distinct from every other event's key. Only handlers added under it are called for
	 * this event.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowPriceDialogEvent(ShowPriceDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showPriceDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showPriceDialog(ShowPriceDialogTask task);
	}
}
