/*
 * Carries an UpdateTilesTask over the GWT event bus: handlers registered under TYPE receive the
 * task through updateTiles when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesTask;

/**
 * Event that hands a {@link UpdateTilesTask} to the views.
 */
public class UpdateTilesEvent extends AbstractEvent<UpdateTilesTask, UpdateTilesEvent.Handler> {

	/**
	 * Its own key, so a handler of the single tile event does not receive this one.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public UpdateTilesEvent(UpdateTilesTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.updateTiles(getEventTask());
	}

	public interface Handler extends EventHandler {
		void updateTiles(UpdateTilesTask task);
	}
}
