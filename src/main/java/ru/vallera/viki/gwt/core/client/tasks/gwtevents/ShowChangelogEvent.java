/*
 * Wraps a ShowChangelogTask in a GWT event; handlers registered under TYPE receive the task
 * through showChangelog.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowChangelogTask;

/**
 * Event that hands a {@link ShowChangelogTask} to the views.
 */
public class ShowChangelogEvent extends AbstractEvent<ShowChangelogTask, ShowChangelogEvent.Handler> {

	/**
	 * Static and created once, so registering handlers and firing events both use this same key.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowChangelogEvent(ShowChangelogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.showChangelog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showChangelog(ShowChangelogTask task);
	}
}
