/*
 * Wraps an EgaisDeletePositionTask in a GWT event; the static TYPE picks the handlers and dispatch
 * calls deletePosition with the carried task.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EgaisDeletePositionTask;

/**
 * Event that hands a {@link EgaisDeletePositionTask} to the views.
 */
public class EgaisDeletePositionEvent extends AbstractEvent<EgaisDeletePositionTask, EgaisDeletePositionEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public EgaisDeletePositionEvent(EgaisDeletePositionTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * Called by GWT once per registered handler; every handler gets the task passed to the
	 * constructor, not a copy.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.deletePosition(getEventTask());
	}

	public interface Handler extends EventHandler {
		void deletePosition(EgaisDeletePositionTask task);
	}
}
