package ru.cynelin.edo;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.rutoken.Rutoken;

/**
 * The EDO module: starts the active provider plugin (the first available one; Taxcom is the only
 * provider), forwards the operations to it and keeps the waybills and contacts last read, which a
 * call that is not forced returns again.
 */
public class EdoModuleImpl implements EdoModule {

	private final Logger log = LoggerFactory.getLogger(getClass());

	private final List<EdoPlugin> plugins;

	private EdoPlugin plugin;

	private volatile Map<String, EdoWayBill> documents;

	private volatile Map<String, EdoContact> contacts;

	public EdoModuleImpl(List<EdoPlugin> plugins) {
		this.plugins = plugins;
	}

	public void start() {
		plugin = plugins.isEmpty() ? null : plugins.get(0);
		if (plugin != null) {
			plugin.start();
		}
		log.info("{} has started. Current provider is {}", getClass().getSimpleName(), plugin == null ? "unassigned" : plugin.getReadableName());
	}

	private EdoPlugin active() throws EdoException {
		if (plugin == null) {
			throw new EdoException("Провайдер ЭДО не выбран");
		}
		return plugin;
	}

	@Override
	public Map<String, EdoWayBill> refreshDocuments(boolean forcibly, Consumer<String> onStage, Consumer<Double> onProgress) throws EdoException {
		if (forcibly || documents == null) {
			documents = active().getAllDocuments(onStage, onProgress);
		}
		return documents;
	}

	@Override
	public EdoPlugin getPlugin() {
		return plugin;
	}

	@Override
	public Collection<EdoPlugin> getAvailablePlugins() {
		return plugins;
	}

	@Override
	public List<Certificate> getCertificates() throws EdoException {
		return Rutoken.INSTANCE.getCertificates();
	}

	@Override
	public void acceptEdo(EdoWayBill wayBill) throws EdoException {
		active().acceptEdo(wayBill);
	}

	@Override
	public void declineEdo(EdoWayBill wayBill) throws EdoException {
		active().declineEdo(wayBill);
	}

	@Override
	public void deleteEdo(EdoWayBill wayBill) throws EdoException {
		active().deleteEdo(wayBill);
		if (documents != null) {
			documents.remove(wayBill.getDocId());
		}
	}

	@Override
	public void resetToken() {
		// Another key may belong to another organisation, so what was read with the old one is dropped.
		documents = null;
		contacts = null;
		if (plugin != null) {
			plugin.resetToken();
		}
	}

	@Override
	public Map<String, EdoContact> getContacts(boolean forcibly) throws Exception {
		if (forcibly || contacts == null) {
			contacts = active().getContacts();
		}
		return contacts;
	}

	@Override
	public void acceptContact(EdoContact contact) throws Exception {
		active().acceptContact(contact);
	}

	@Override
	public void rejectContact(EdoContact contact) throws Exception {
		active().rejectContact(contact);
	}

	@Override
	public boolean rejectContactAvailable() {
		return plugin != null && plugin.rejectContactAvailable();
	}

	@Override
	public boolean acceptContactAvailable() {
		return plugin != null && plugin.acceptContactAvailable();
	}

	@Override
	public void save(EdoWayBill wayBill) {
		if (plugin != null) {
			plugin.save(wayBill);
		}
	}

	@Override
	public String getOwnId() {
		return active().getOwnId();
	}

	/**
	 * Every provider plugin answers getOwnId: the id of this shop at the operator, which suppliers
	 * need to send documents to it.
	 */
	@Override
	public boolean requiredOwnId() {
		return plugin != null;
	}
}
