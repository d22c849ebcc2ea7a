/*
 * Wraps an EdoContactsTask in a GWT event: handlers registered under the static TYPE receive the
 * task through updateContacts.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EdoContactsTask;

/**
 * Event that hands a {@link EdoContactsTask} to the views.
 */
public class EdoContactsEvent extends AbstractEvent<EdoContactsTask, EdoContactsEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public EdoContactsEvent(EdoContactsTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * Runs once for each handler the bus found for TYPE; the same task object goes to all of them.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.updateContacts(getEventTask());
	}

	public interface Handler extends EventHandler {
		void updateContacts(EdoContactsTask task);
	}
}
