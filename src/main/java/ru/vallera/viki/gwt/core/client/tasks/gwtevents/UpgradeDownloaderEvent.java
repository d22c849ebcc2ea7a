/*
 * Carries an UpgradeDownloaderTask over the GWT event bus: handlers registered under TYPE receive
 * the task through showUpgradeDownloader when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.UpgradeDownloaderTask;

/**
 * Event that hands a {@link UpgradeDownloaderTask} to the views.
 */
public class UpgradeDownloaderEvent extends AbstractEvent<UpgradeDownloaderTask, UpgradeDownloaderEvent.Handler> {

	/**
	 * A key distinct from every other event's key. getAssociatedType returns it for dispatch.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public UpgradeDownloaderEvent(UpgradeDownloaderTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// The handler method is showUpgradeDownloader, a name that differs from the event's name.
		handler.showUpgradeDownloader(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showUpgradeDownloader(UpgradeDownloaderTask task);
	}
}
