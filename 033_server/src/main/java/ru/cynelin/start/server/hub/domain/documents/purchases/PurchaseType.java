/*
 * Names the kinds of purchase document: sales, refunds, annulments, orders, corrections.
 */
package ru.cynelin.start.server.hub.domain.documents.purchases;

public enum PurchaseType {

	SALE,
	REFUND,
	OUTFLOW,
	OUTFLOW_REFUND,
	SALE_ANNUL,
	REFUND_ANNUL,
	ORDER,
	DELETED_ORDER,
	CORRECTION_INFLOW,
	CORRECTION_OUTFLOW

}
