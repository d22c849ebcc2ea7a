/*
 * Wraps a CardDialogTask in a GWT event: the static TYPE is the key handlers register under, and
 * dispatch passes the carried task to each handler's showCardDialog.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.CardDialogTask;

/**
 * Event that hands a {@link CardDialogTask} to the views.
 */
public class CardDialogEvent extends AbstractEvent<CardDialogTask, CardDialogEvent.Handler> {

	/**
	 * One instance for the class, so every CardDialogEvent reaches the same registered handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public CardDialogEvent(CardDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.showCardDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showCardDialog(CardDialogTask task);
	}
}
