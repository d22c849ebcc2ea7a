/*
 * Declares the shop-level EDO operations the rest of the program calls. These cover refreshing
 * waybills into a map with stage and progress callbacks, accepting, declining or deleting a
 * waybill, handling contacts and certificates, and reaching the current or available plugins. Most
 * methods mirror EdoPlugin, and some add a forcibly flag.
 */
package ru.cynelin.edo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public interface EdoModule {
	/**
	 * Обновление всех накладных
	 */
	Map<String, EdoWayBill> refreshDocuments(boolean forcibly, Consumer<String> onStage, Consumer<Double> onProgress) throws EdoException;

	EdoPlugin getPlugin();

	public Collection<EdoPlugin> getAvailablePlugins();

	List<Certificate> getCertificates() throws EdoException;

	void acceptEdo(EdoWayBill wayBill) throws EdoException;

	void declineEdo(EdoWayBill wayBill) throws EdoException;

	void deleteEdo(EdoWayBill wayBill) throws EdoException;

	void resetToken();

	Map<String, EdoContact> getContacts(boolean forcibly) throws Exception;

	void acceptContact(EdoContact contact) throws Exception;

	void rejectContact(EdoContact contact) throws Exception;

	boolean rejectContactAvailable();

	boolean acceptContactAvailable();

	void save(EdoWayBill wayBill);

	String getOwnId();

	/**
	 * Whether the active provider addresses documents by an own id of this shop (shown in the settings).
	 */
	boolean requiredOwnId();
}
