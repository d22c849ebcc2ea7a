/*
 * Asynchronous counterpart of the purchase tab's RPC calls: each method takes the same arguments
 * as the call the server serves in PurchaseServiceImpl, plus an AsyncCallback. The Void calls only
 * report whether they finished or failed. getSummarizeTask is the one call whose callback receives
 * data.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.user.client.rpc.AsyncCallback;

import ru.vallera.viki.gwt.core.client.tasks.SummarizeTask;

/**
 * Browser side of PurchaseService.
 */
interface PurchaseServiceAsync {
	void fireSubTotal(AsyncCallback<Void> callback);

	void fireDefer(AsyncCallback<Void> callback);

	void fireClearPurchase(AsyncCallback<Void> callback);

	void fireAddCustomer(AsyncCallback<Void> callback);

	void fireActivateCard(AsyncCallback<Void> callback);

	void getSummarizeTask(AsyncCallback<SummarizeTask> callback);

	/**
	 * entityId names the entity on the screen that the typed char belongs to; the server hands
	 * both to the purchase client unchanged.
	 */
	void fireKeyEvent(int entityId, char key, AsyncCallback<Void> callback);

	void fireBackspaceEvent(int entityId, AsyncCallback<Void> callback);

	void fireDelimiterEvent(int entityId, String delimiter, AsyncCallback<Void> callback);

	void fireSetSummarizeShown(boolean shown, AsyncCallback<Void> callback);

	void fireSelectPosition(Long positionId, AsyncCallback<Void> callback);
}
