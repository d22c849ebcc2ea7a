package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.UpdateSearchResultTask;

/**
 * Event that hands a {@link UpdateSearchResultTask} to the views.
 */
public class UpdateSearchResultEvent extends AbstractEvent<UpdateSearchResultTask, UpdateSearchResultEvent.Handler> {

	/**
	 * Shared key for every UpdateSearchResultEvent. It is returned by getAssociatedType so the bus
	 * can find the handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public UpdateSearchResultEvent(UpdateSearchResultTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.updateSearchResult(getEventTask());
	}

	public interface Handler extends EventHandler {
		void updateSearchResult(UpdateSearchResultTask task);
	}
}
