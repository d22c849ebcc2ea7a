/*
 * Wraps a HideAllTask from the header package in a GWT event; dispatch calls hideAll on each
 * handler with it.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.header.HideAllTask;

/**
 * Event that hands a {@link HideAllTask} to the views.
 */
public class HideAllEvent extends AbstractEvent<HideAllTask, HideAllEvent.Handler> {

	/**
	 * One key per class, shared by every HideAllEvent and used both to register and to fire.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public HideAllEvent(HideAllTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.hideAll(getEventTask());
	}

	public interface Handler extends EventHandler {
		void hideAll(HideAllTask task);
	}
}
