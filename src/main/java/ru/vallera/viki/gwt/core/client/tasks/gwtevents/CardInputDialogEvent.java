/*
 * Wraps a CardInputDialogTask in a GWT event; handlers registered under TYPE get the task through
 * showCardInputDialog when GWT calls dispatch for each of them.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.CardInputDialogTask;

/**
 * Event that hands a {@link CardInputDialogTask} to the views.
 */
public class CardInputDialogEvent extends AbstractEvent<CardInputDialogTask, CardInputDialogEvent.Handler> {

	/**
	 * Shared by all instances, so the bus routes every CardInputDialogEvent to the same handler
	 * set.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public CardInputDialogEvent(CardInputDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.showCardInputDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showCardInputDialog(CardInputDialogTask task);
	}
}
