/*
 * Wraps a ChangePlaceTask in a GWT event whose TYPE selects the handlers; dispatch hands the task
 * to each one's changePlace.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ChangePlaceTask;

/**
 * Event that hands a {@link ChangePlaceTask} to the views.
 */
public class ChangePlaceEvent extends AbstractEvent<ChangePlaceTask, ChangePlaceEvent.Handler> {

	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ChangePlaceEvent(ChangePlaceTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	/**
	 * GWT calls this once per handler registered under TYPE, passing the task stored at
	 * construction.
	 */
	@Override
	protected void dispatch(Handler handler) {
		handler.changePlace(getEventTask());
	}

	public interface Handler extends EventHandler {
		void changePlace(ChangePlaceTask task);
	}
}
