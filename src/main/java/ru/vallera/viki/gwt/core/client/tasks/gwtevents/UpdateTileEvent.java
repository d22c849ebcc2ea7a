/*
 * Carries an UpdateTileTask over the GWT event bus: handlers registered under TYPE receive the
 * task through updateTile when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.UpdateTileTask;

/**
 * Event that hands a {@link UpdateTileTask} to the views.
 */
public class UpdateTileEvent extends AbstractEvent<UpdateTileTask, UpdateTileEvent.Handler> {

	/**
	 * Its own key, distinct from the keys of UpdateTilesEvent and UpdateTilesGroupEvent.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public UpdateTileEvent(UpdateTileTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.updateTile(getEventTask());
	}

	public interface Handler extends EventHandler {
		void updateTile(UpdateTileTask task);
	}
}
