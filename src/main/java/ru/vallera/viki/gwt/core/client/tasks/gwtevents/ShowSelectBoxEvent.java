/*
 * Carries a ShowSelectBoxTask over the GWT event bus: handlers registered under TYPE receive the
 * task through showSelectBox when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowSelectBoxTask;

/**
 * Event that hands a {@link ShowSelectBoxTask} to the views.
 */
public class ShowSelectBoxEvent extends AbstractEvent<ShowSelectBoxTask, ShowSelectBoxEvent.Handler> {

	/**
	 * Shared key for the class. It is returned by getAssociatedType and used when adding handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowSelectBoxEvent(ShowSelectBoxTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showSelectBox(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showSelectBox(ShowSelectBoxTask task);
	}
}
