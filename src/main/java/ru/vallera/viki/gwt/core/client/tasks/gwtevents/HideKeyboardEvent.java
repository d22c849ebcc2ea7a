/*
 * Wraps a HideKeyboardTask in a GWT event so handlers registered under TYPE receive it through
 * hideKeyboard.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.HideKeyboardTask;

/**
 * Event that hands a {@link HideKeyboardTask} to the views.
 */
public class HideKeyboardEvent extends AbstractEvent<HideKeyboardTask, HideKeyboardEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public HideKeyboardEvent(HideKeyboardTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * Called once per handler; the task passed is the one given to the constructor.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.hideKeyboard(getEventTask());
	}

	public interface Handler extends EventHandler {
		void hideKeyboard(HideKeyboardTask task);
	}
}
