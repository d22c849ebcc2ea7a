/*
 * Carries a ShowScalesWeightDialogTask over the GWT event bus: handlers registered under TYPE
 * receive the task through showScalesWeightDialog when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowScalesWeightDialogTask;

/**
 * Event that hands a {@link ShowScalesWeightDialogTask} to the views.
 */
public class ShowScalesWeightDialogEvent extends AbstractEvent<ShowScalesWeightDialogTask, ShowScalesWeightDialogEvent.Handler> {

	/**
	 * A key distinct from the manual weight event's key, so the two weight dialogs reach separate
	 * handlers.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowScalesWeightDialogEvent(ShowScalesWeightDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showScalesWeightDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showScalesWeightDialog(ShowScalesWeightDialogTask task);
	}
}
