/*
 * Connects the purchase tab in both directions. Browser calls such as subtotal, defer, key input
 * and position selection go to the PurchaseClient through getClientSync, which blocks until the UI
 * is registered. As the purchase event source, the insert, delete, init, update and complete calls
 * are wrapped in tasks and sent through the event transfer, and each send waits until the transfer
 * is there.
 */
package ru.vallera.viki.gwt.server.services;

import java.util.Collections;
import java.util.List;

import ru.vallera.viki.gwt.core.client.commons.GwtUIClient;
import ru.vallera.viki.gwt.core.client.dto.Position;
import ru.vallera.viki.gwt.core.client.dto.PositionDeleteTask;
import ru.vallera.viki.gwt.core.client.dto.PositionInsertTask;
import ru.vallera.viki.gwt.core.client.dto.PositionUpdateTask;
import ru.vallera.viki.gwt.core.client.eventsources.PurchaseEventSource;
import ru.vallera.viki.gwt.core.client.places.PurchaseClient;
import ru.vallera.viki.gwt.core.client.tasks.PurchaseInitTask;
import ru.vallera.viki.gwt.core.client.tasks.SummarizeTask;
import ru.vallera.viki.gwt.server.rpc.PurchaseService;

/**
 * Purchase tab: its buttons go to the purchase client, position changes go to the browser.
 */
public class PurchaseServiceImpl extends EventSourceService<PurchaseClient, PurchaseEventSource> implements PurchaseService, PurchaseEventSource {

	public PurchaseServiceImpl() {
		// Picks the purchase part from the registered UI once it is ready.
		super(GwtUIClient::getPurchaseClient);
	}

	@Override
	protected PurchaseEventSource getInvoker() {
		return this;
	}

	@Override
	public void fireSubTotal() {
		// Each fire method maps onto the client's matching do or on method; the browser gets no
		// result beyond completion.
		getClientSync().doSubtotal();
	}

	@Override
	public void fireDefer() {
		getClientSync().doDefer();
	}

	@Override
	public void fireClearPurchase() {
		getClientSync().doClearPurchase();
	}

	@Override
	public void fireAddCustomer() {
		getClientSync().doAddCustomer();
	}

	@Override
	public void fireActivateCard() {
		getClientSync().doActivateCard();
	}

	@Override
	public SummarizeTask getSummarizeTask() {
		return getClientSync().getSummarizeTask();
	}

	@Override
	public void fireKeyEvent(int entityId, char key) {
		// entityId tells the client which input entity the typed char belongs to.
		getClientSync().onSendKeyEvent(entityId, key);
	}

	@Override
	public void fireBackspaceEvent(int entityId) {
		getClientSync().onBackspaceEvent(entityId);
	}

	@Override
	public void fireDelimiterEvent(int entityId, String delimiter) {
		// The delimiter comes as a String, not a char, and is passed on unchanged.
		getClientSync().onDelimiterEvent(entityId, delimiter);
	}

	@Override
	public void fireSetSummarizeShown(boolean shown) {
		// Only passes the shown flag; the summary's content is fetched separately by
		// getSummarizeTask.
		getClientSync().setSummarizeShown(shown);
	}

	@Override
	public void fireSelectPosition(Long positionId) {
		// positionId is a Long and reaches the client unchanged, null included.
		getClientSync().doSelectPosition(positionId);
	}

	@Override
	public void doInsertPosition(Position position, boolean moveToEnd) {
		// moveToEnd travels with the position inside the insert task.
		sendEvent(new PositionInsertTask(position, moveToEnd));
	}

	@Override
	public void doDeletePosition(Long positionId) {
		sendEvent(new PositionDeleteTask(positionId));
	}

	@Override
	public void doInitPurchase(PurchaseInitTask task) {
		// The init task is sent as it is, with no wrapper.
		sendEvent(task);
	}

	/**
	 * A completed purchase leaves no positions on the screen.
	 */
	@Override
	public void doPurchaseComplete() {
		// Sent as a PositionUpdateTask with an empty list, the same kind of event
		// doUpdatePositions sends, so the browser receives a position list with nothing in it.
		sendEvent(new PositionUpdateTask(Collections.emptyList()));
	}

	@Override
	public void doUpdatePositions(List<Position> positions) {
		// All positions go in one update task, not as one event each.
		sendEvent(new PositionUpdateTask(positions));
	}
}
