/*
 * Wraps an EgaisDocumentUpdateTask in a GWT event; dispatch forwards the task to updateDocument on
 * each handler registered under TYPE.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentUpdateTask;

/**
 * Event that hands a {@link EgaisDocumentUpdateTask} to the views.
 */
public class EgaisDocumentUpdateEvent extends AbstractEvent<EgaisDocumentUpdateTask, EgaisDocumentUpdateEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public EgaisDocumentUpdateEvent(EgaisDocumentUpdateTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * The task comes from getEventTask, so it is the object given to the constructor and is null
	 * if null was passed.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.updateDocument(getEventTask());
	}

	public interface Handler extends EventHandler {
		void updateDocument(EgaisDocumentUpdateTask task);
	}
}
