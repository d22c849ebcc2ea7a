/*
 * Carries a GreetingPageTask over the GWT event bus: handlers registered under TYPE receive the
 * task through showGreetingPage when the event is fired. Unlike the events above, it lives in a
 * subpackage and so imports AbstractEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents.first_start;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.tasks.gwtevents.AbstractEvent;
import ru.vallera.viki.gwt.core.client.tasks.first_start.GreetingPageTask;

/**
 * Event that hands a {@link GreetingPageTask} to the views.
 */
public class GreetingPageEvent extends AbstractEvent<GreetingPageTask, GreetingPageEvent.Handler> {

	/**
	 * Shared key for every GreetingPageEvent. Only handlers added under it are called.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public GreetingPageEvent(GreetingPageTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showGreetingPage(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showGreetingPage(GreetingPageTask task);
	}
}
