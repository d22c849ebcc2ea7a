/*
 * Wraps an EgaisDocumentsTask in a GWT event whose handlers get it through updateDocuments.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentsTask;

/**
 * Event that hands a {@link EgaisDocumentsTask} to the views.
 */
public class EgaisDocumentsEvent extends AbstractEvent<EgaisDocumentsTask, EgaisDocumentsEvent.Handler> {

	/**
	 * Static, so all events of this class share one key; getAssociatedType returns it and the bus
	 * uses it to find the handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public EgaisDocumentsEvent(EgaisDocumentsTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.updateDocuments(getEventTask());
	}

	public interface Handler extends EventHandler {
		void updateDocuments(EgaisDocumentsTask task);
	}
}
