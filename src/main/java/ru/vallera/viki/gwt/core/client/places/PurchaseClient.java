/*
 * Purchase screen commands from the browser: button presses, position selection and numpad input.
 */
package ru.vallera.viki.gwt.core.client.places;

import ru.vallera.viki.gwt.core.client.tasks.SummarizeTask;

/**
 * What the browser sends to the purchase.
 */
public interface PurchaseClient {

	void doSubtotal();

	void doDefer();

	void doAddCustomer();

	void doActivateCard();

	void doClearPurchase();

	void doSelectPosition(Long positionId);

	SummarizeTask getSummarizeTask();

	/**
	 * The entityId and key arguments match those that VikiNumpadClientBus.onKeyEvent forwards to
	 * the dialog service.
	 */
	void onSendKeyEvent(int entityId, char key);

	void onBackspaceEvent(int entityId);

	void onDelimiterEvent(int entityId, String delimiter);

	void setSummarizeShown(boolean summarizeShown);
}
