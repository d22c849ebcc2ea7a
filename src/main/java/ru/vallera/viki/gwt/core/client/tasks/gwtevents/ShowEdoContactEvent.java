/*
 * Wraps an EdoContactTask in a GWT event whose handlers are called through showEdoContact.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EdoContactTask;

/**
 * Event that hands a {@link EdoContactTask} to the views.
 */
public class ShowEdoContactEvent extends AbstractEvent<EdoContactTask, ShowEdoContactEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowEdoContactEvent(EdoContactTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * Invoked by GWT once for each handler found under TYPE; every one receives the task set at
	 * construction.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.showEdoContact(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showEdoContact(EdoContactTask task);
	}
}
