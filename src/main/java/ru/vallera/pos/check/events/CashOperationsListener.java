package ru.vallera.pos.check.events;

import ru.vallera.pos.catalog.ProductEntity;

/**
 * Cash in and cash out (amounts in kopecks), a sale of goods refused, a subtotal cancelled.
 */
public interface CashOperationsListener {

	void eventCashInStart();

	void eventCashInFinished(Long amount);

	void eventCashOutStart();

	void eventCashOutFinished(Long amount);

	void eventAttemptSaleDeniedGoods(ProductEntity product);

	void eventSubtotalCanceled();
}
