/*
 * Carries a ShowManualWeightDialogTask over the GWT event bus: handlers registered under TYPE
 * receive the task through showManualWeightDialog when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.ShowManualWeightDialogTask;

/**
 * Event that hands a {@link ShowManualWeightDialogTask} to the views.
 */
public class ShowManualWeightDialogEvent extends AbstractEvent<ShowManualWeightDialogTask, ShowManualWeightDialogEvent.Handler> {

	/**
	 * A new GwtEvent.Type object is a key distinct from every other event's key, so handlers of
	 * other events never see this one.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public ShowManualWeightDialogEvent(ShowManualWeightDialogTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to the handler.
		handler.showManualWeightDialog(getEventTask());
	}

	public interface Handler extends EventHandler {
		void showManualWeightDialog(ShowManualWeightDialogTask task);
	}
}
