package ru.vallera.pos.expirable;

/**
 * A document that is sent to the cabinet (hub) once it is processed.
 */
public interface HubSendingDocument {

	boolean isHubSent();

	HubSendingDocument setHubSent(boolean hubSent);

	/** Processed and not sent yet. */
	boolean needHubSend();

	/** The id the cabinet knows the document by. */
	String getUniqueId();

	/** Sent to the accounting system (ERP). */
	boolean isErpSent();

	HubSendingDocument setErpSent(boolean erpSent);

	/** A document without positions is not sent. */
	boolean isEmpty();
}
