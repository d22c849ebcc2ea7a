/*
 * Wraps an EgaisScrollPositionTask in a GWT event; handlers registered under TYPE receive it
 * through scrollToPosition.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EgaisScrollPositionTask;

/**
 * Event that hands a {@link EgaisScrollPositionTask} to the views.
 */
public class EgaisScrollPositionEvent extends AbstractEvent<EgaisScrollPositionTask, EgaisScrollPositionEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public EgaisScrollPositionEvent(EgaisScrollPositionTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * GWT invokes this for each matched handler in turn, handing each the same task stored in the
	 * base class.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.scrollToPosition(getEventTask());
	}

	public interface Handler extends EventHandler {
		void scrollToPosition(EgaisScrollPositionTask task);
	}
}
