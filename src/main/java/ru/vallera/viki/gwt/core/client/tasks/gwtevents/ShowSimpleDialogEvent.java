/*
 * Carries a ShowSimpleDialogTask over the GWT event bus: handlers registered under TYPE receive
 * the task through showSimpleDialog when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowSimpleDialogTask;

/**
 * Event that hands a {@link ShowSimpleDialogTask} to the views.
 */
public class ShowSimpleDialogEvent extends AbstractEvent<ShowSimpleDialogTask, ShowSimpleDialogEvent.Handler> {

	/**
	 * Shared key for every ShowSimpleDialogEvent. Only handlers added under it are called.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowSimpleDialogEvent(ShowSimpleDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showSimpleDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showSimpleDialog(ShowSimpleDialogTask task);
	}
}
