/*
 * Wraps a ShowKeyboardTask in a GWT event that handlers registered under TYPE receive through
 * showKeyboard.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;

/**
 * Event that hands a {@link ShowKeyboardTask} to the views.
 */
public class ShowKeyboardEvent extends AbstractEvent<ShowKeyboardTask, ShowKeyboardEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowKeyboardEvent(ShowKeyboardTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * Runs once per matched handler, passing the task held since construction.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.showKeyboard(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showKeyboard(ShowKeyboardTask task);
	}
}
