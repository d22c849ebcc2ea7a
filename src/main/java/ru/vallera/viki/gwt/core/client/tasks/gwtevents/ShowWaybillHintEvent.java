/*
 * Carries a ShowWaybillHintTask over the GWT event bus: handlers registered under TYPE receive the
 * task through showHint when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowWaybillHintTask;

/**
 * Event that hands a {@link ShowWaybillHintTask} to the views.
 */
public class ShowWaybillHintEvent extends AbstractEvent<ShowWaybillHintTask, ShowWaybillHintEvent.Handler> {

	/**
	 * A key distinct from every other event's key. Only handlers added under it are called.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowWaybillHintEvent(ShowWaybillHintTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// The handler method is showHint, not showWaybillHint. Implementations must use that name.
		handler.showHint(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showHint(ShowWaybillHintTask task);
	}
}
