/*
 * Contract for one EDO provider. It loads all waybills into a map while reporting stage and
 * progress, acts on single waybills and contacts, and gives its names and own id.
 */
package ru.cynelin.edo;

import java.util.Map;
import java.util.function.Consumer;

public interface EdoPlugin {
	void start();
	String getName();
	String getReadableName();
	void resetToken();
	Map<String, EdoWayBill> getAllDocuments(Consumer<String> onStage, Consumer<Double> onProgress) throws EdoException;
	void acceptEdo(EdoWayBill wayBill) throws EdoException;
	void declineEdo(EdoWayBill wayBill) throws EdoException;
	void deleteEdo(EdoWayBill wayBill) throws EdoException;
	Map<String, EdoContact> getContacts() throws Exception;
	void acceptContact(EdoContact contact) throws Exception;
	void rejectContact(EdoContact contact) throws Exception;
	/**
	 * Both contact actions are offered unless a provider overrides these defaults.
	 */
	default boolean rejectContactAvailable() {
		return true;
	}
	default boolean acceptContactAvailable() {
		return true;
	}
	void save(EdoWayBill wayBill);
	String getOwnId();
}
