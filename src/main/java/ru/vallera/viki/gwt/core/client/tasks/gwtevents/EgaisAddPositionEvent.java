/*
 * Wraps an EgaisAddPositionTask in a GWT event so the views learn of it through
 * Handler.addPosition.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;


import ru.vallera.viki.gwt.core.client.tasks.EgaisAddPositionTask;

/**
 * Event that hands a {@link EgaisAddPositionTask} to the views.
 */
public class EgaisAddPositionEvent extends AbstractEvent<EgaisAddPositionTask, EgaisAddPositionEvent.Handler> {

	/**
	 * Created once per class; the bus matches handlers by this object, so registering and firing
	 * must use the same TYPE.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public EgaisAddPositionEvent(EgaisAddPositionTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		handler.addPosition(getEventTask());
	}

	public interface Handler extends EventHandler {
		void addPosition(EgaisAddPositionTask task);
	}
}
