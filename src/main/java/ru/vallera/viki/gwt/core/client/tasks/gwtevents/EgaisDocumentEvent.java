/*
 * Wraps an EgaisDocumentTask in a GWT event that reaches handlers registered under TYPE through
 * showDocument.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentTask;

/**
 * Event that hands a {@link EgaisDocumentTask} to the views.
 */
public class EgaisDocumentEvent extends AbstractEvent<EgaisDocumentTask, EgaisDocumentEvent.Handler> {

	/**
	 * A single key for the class: handlers added for it receive every EgaisDocumentEvent fired on
	 * that bus.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public EgaisDocumentEvent(EgaisDocumentTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.showDocument(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showDocument(EgaisDocumentTask task);
	}
}
