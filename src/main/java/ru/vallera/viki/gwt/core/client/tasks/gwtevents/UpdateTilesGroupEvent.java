/*
 * Carries an UpdateTilesGroupTask over the GWT event bus: handlers registered under TYPE receive
 * the task through updateTilesGroup when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.UpdateTilesGroupTask;

/**
 * Event that hands a {@link UpdateTilesGroupTask} to the views.
 */
public class UpdateTilesGroupEvent extends AbstractEvent<UpdateTilesGroupTask, UpdateTilesGroupEvent.Handler> {

	/**
	 * Shared key for the class, distinct from the keys of the other two tile events.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public UpdateTilesGroupEvent(UpdateTilesGroupTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.updateTilesGroup(getEventTask());
	}

	public interface Handler extends EventHandler {
		void updateTilesGroup(UpdateTilesGroupTask task);
	}
}
