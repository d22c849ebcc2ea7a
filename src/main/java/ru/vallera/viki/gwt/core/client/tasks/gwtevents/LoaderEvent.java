/*
 * Wraps a LoaderTask, imported from the dto package, in a GWT event; handlers get it through
 * showLoader.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.dto.LoaderTask;

/**
 * Event that hands a {@link LoaderTask} to the views.
 */
public class LoaderEvent extends AbstractEvent<LoaderTask, LoaderEvent.Handler> {

	/**
	 * Shared key of the class: handlers registered under it receive every fired LoaderEvent.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public LoaderEvent(LoaderTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.showLoader(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showLoader(LoaderTask task);
	}
}
