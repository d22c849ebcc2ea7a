/*
 * Wraps a ShowInputDialogTask in a GWT event; dispatch passes the task to showInputDialog on each
 * handler registered under TYPE.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowInputDialogTask;

/**
 * Event that hands a {@link ShowInputDialogTask} to the views.
 */
public class ShowInputDialogEvent extends AbstractEvent<ShowInputDialogTask, ShowInputDialogEvent.Handler> {

	/**
	 * One key for the whole class, so every ShowInputDialogEvent reaches the same handler set.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowInputDialogEvent(ShowInputDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.showInputDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showInputDialog(ShowInputDialogTask task);
	}
}
