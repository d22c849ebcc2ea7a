/*
 * Carries a PurchaseInitTask over the GWT event bus through GwtProxyEvent rather than
 * AbstractEvent directly. Handlers registered under TYPE receive the task through initPurchase
 * when the event is fired.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents.proxyevents;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.tasks.gwtevents.proxyevents.GwtProxyEvent;
import ru.vallera.viki.gwt.core.client.tasks.PurchaseInitTask;

/**
 * Event that hands a {@link PurchaseInitTask} to the views.
 */
public class PurchaseInitEvent extends GwtProxyEvent<PurchaseInitTask, PurchaseInitEvent.Handler> {

	/**
	 * Its own key, distinct from every other event's key. It is returned by getAssociatedType.
	 */
	public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<>();

	public PurchaseInitEvent(PurchaseInitTask eventTask) {
		super(eventTask);
	}

	@Override
	public GwtEvent.Type<Handler> getAssociatedType() {
		return TYPE;
	}

	@Override
	protected void dispatch(Handler handler) {
		// Passes the task, read through getEventTask, to initPurchase.
		handler.initPurchase(getEventTask());
	}

	public interface Handler extends EventHandler {
		void initPurchase(PurchaseInitTask task);
	}
}
