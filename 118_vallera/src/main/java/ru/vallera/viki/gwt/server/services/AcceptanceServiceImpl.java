/*
 * Relays acceptance-screen tasks between this service and the acceptance client through the
 * inherited EventSourceService machinery. Each public method takes a ready-made task (waybill and
 * contact lists, a single document or contact, a hint, a scroll target, or a position to add or
 * delete) and hands it unchanged to sendEvent. None of them checks or transforms the task, so
 * rules about null or content are left to sendEvent and whatever receives the task.
 */
package ru.vallera.viki.gwt.server.services;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.eventsources.AcceptanceEventSource;
import ru.vallera.viki.gwt.core.client.places.AcceptancePlaceClient;
import ru.vallera.viki.gwt.core.client.tasks.EdoContactTask;
import ru.vallera.viki.gwt.core.client.tasks.EdoContactsTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisAddPositionTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDeletePositionTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentUpdateTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisDocumentsTask;
import ru.vallera.viki.gwt.core.client.tasks.EgaisScrollPositionTask;
import ru.vallera.viki.gwt.core.client.tasks.ShowWaybillHintTask;
import ru.vallera.viki.gwt.server.rpc.AcceptanceService;

public class AcceptanceServiceImpl extends EventSourceService<AcceptancePlaceClient, AcceptanceEventSource> implements AcceptanceService, AcceptanceEventSource {

	public AcceptanceServiceImpl() {
		// Gives the base class a getter from a GwtUIClient to its AcceptancePlaceClient;
		// EventSourceService decides when that getter is applied.
		super(GwtUIClient::getAcceptancePlaceClient);
	}

	@Override
	protected AcceptanceEventSource getInvoker() {
		// The service is its own AcceptanceEventSource, so the base class receives this same
		// object as the invoker.
		return this;
	}

	/**
	 * This and the eight methods after it differ only in the task type they accept.
	 */
	public void updateWaybillItems(EgaisDocumentsTask task) {
		sendEvent(task);
	}

	public void updateContactItems(EdoContactsTask task) {
		sendEvent(task);
	}

	public void showWayBill(EgaisDocumentTask event) {
		sendEvent(event);
	}

	public void showContact(EdoContactTask event) {
		sendEvent(event);
	}

	public void updateCurrentWaybill(EgaisDocumentUpdateTask event) {
		sendEvent(event);
	}

	public void showHint(ShowWaybillHintTask event) {
		sendEvent(event);
	}

	public void scrollToPosition(EgaisScrollPositionTask event) {
		sendEvent(event);
	}

	public void deletePosition(EgaisDeletePositionTask event) {
		sendEvent(event);
	}

	public void addPosition(EgaisAddPositionTask event) {
		sendEvent(event);
	}
}
