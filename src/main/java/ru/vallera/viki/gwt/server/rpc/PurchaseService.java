/*
 * GWT RPC interface of the purchase tab: button clicks, the summarize panel's task and its shown
 * state, keys typed into a field named by entityId, and the selected position. App makes one proxy
 * with GWT.create on first use.
 */
package ru.vallera.viki.gwt.server.rpc;

import com.google.gwt.core.client.GWT;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import ru.vallera.viki.gwt.Services;
import ru.vallera.viki.gwt.core.client.tasks.SummarizeTask;

/**
 * Purchase tab: its buttons, the summarize panel and keys typed into it.
 */
@RemoteServiceRelativePath(Services.PURCHASE)
public interface PurchaseService extends RemoteService {

	void fireSubTotal();

	void fireDefer();

	void fireClearPurchase();

	void fireAddCustomer();

	void fireActivateCard();

	SummarizeTask getSummarizeTask();

	void fireKeyEvent(int entityId, char key);

	void fireBackspaceEvent(int entityId);

	void fireDelimiterEvent(int entityId, String delimiter);

	void fireSetSummarizeShown(boolean shown);

	/**
	 * A boxed Long, so null is a possible value, unlike the int ids of the other calls.
	 */
	void fireSelectPosition(Long positionId);

	class App {
		private static PurchaseServiceAsync ourInstance = null;

		public static synchronized PurchaseServiceAsync getInstance() {
			if (ourInstance == null) {
				ourInstance = GWT.create(PurchaseService.class);
			}
			return ourInstance;
		}
	}
}
