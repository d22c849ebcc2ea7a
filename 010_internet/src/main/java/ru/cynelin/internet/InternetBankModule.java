/*
 * Routes internet-bank sale, refund and property calls to a plugin chosen by the request's bank
 * id, matched against each plugin's provider string. start registers the module with
 * BundleManager, loads the properties file and fills the active map from its "active_plugins"
 * list. addProcessing and removeProcessing change that map and write the list back, so both need
 * the settings loaded by start. When no active plugin matches, calls return null or an empty map,
 * or do nothing.
 */
package ru.cynelin.internet;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.SafeConfiguration;

public class InternetBankModule implements InternetBank {
	
	private Path settingsPath = Settings.CONFIG_PATH.resolve("internet_bank.properties");
	private SafeConfiguration settings;
	
	private List<InternetBankPlugin> plugins;
	/**
	 * Keyed by provider; a key is present only for a plugin that is currently active.
	 */
	private Map<String, InternetBankPlugin> activePlugins = new HashMap<String, InternetBankPlugin>();

	public InternetBankModule(List<InternetBankPlugin> plugins) {
		this.plugins = plugins;
	}

	public void start() throws CashException {
		BundleManager.add(InternetBank.class, this);
		settings = SafeConfiguration.loadProperties(settingsPath);
		if (settings != null) {
			settings.setListDelimiter(';');
			// For example, "a;b;x" with plugins for a and b yields {a, b}, and x is dropped; if
			// two plugins share a provider, findFirst keeps the earlier one in the list. A
			// provider listed twice makes toMap throw IllegalStateException.
			activePlugins.putAll(settings.getList("active_plugins", Collections.emptyList()).stream()
					.map(Object::toString)
					// skip configured providers that have no matching plugin
					.filter(p -> plugins.stream().anyMatch(plugin -> plugin.getProvider().equals(p)))
					.collect(Collectors.toMap(
							p -> p,
							p -> plugins.stream()
								.filter(plugin -> plugin.getProvider().equals(p))
								.findFirst()
								.orElse(null)
							)
					));
		}
	}

	@Override
	public String getSaleQRCode(InternetSaleData saleData) throws BankException {
		if (activePlugins.containsKey(saleData.getBankId())) {
			return activePlugins.get(saleData.getBankId()).getSaleQRCode(saleData);
		} else {
			return null;
		}
	}

	@Override
	public void initSale(InternetSaleData saleData) {
		if (activePlugins.containsKey(saleData.getBankId())) {
			activePlugins.get(saleData.getBankId()).initSale(saleData);
		}
	}

	@Override
	public AuthorizationData waitOrderStatus(InternetSaleData saleData) {
		if (activePlugins.containsKey(saleData.getBankId())) {
			return activePlugins.get(saleData.getBankId()).waitOrderStatus(saleData);
		} else {
			return null;
		}
	}

	@Override
	public void interrupt(InternetSaleData saleData) {
		if (activePlugins.containsKey(saleData.getBankId())) {
			activePlugins.get(saleData.getBankId()).interrupt(saleData);
		}
	}

	@Override
	public AuthorizationData refund(RefundData refundData) {
		if (activePlugins.containsKey(refundData.getBankId())) {
			return activePlugins.get(refundData.getBankId()).refund(refundData);
		} else {
			return null;
		}
	}

	@Override
	public Collection<InternetBankPlugin> getActiveProcessings() {
		// This is the map's live values view, so later adds and removes show through it.
		return activePlugins.values();
	}

	@Override
	public Collection<InternetBankPlugin> getAvailableProcessings() {
		// Supplied plugins whose provider is not active, in list order.
		return plugins.stream()
				.filter(p -> !activePlugins.containsKey(p.getProvider()))
				.collect(Collectors.toList());
	}

	@Override
	public void addProcessing(InternetBankPlugin plugin) throws BankException {
		// A plugin whose provider is already active is neither started nor replaced, but the file
		// is still rewritten.
		activePlugins.computeIfAbsent(plugin.getProvider(), p -> {
			plugin.start();
			return plugin;
		});
		savePlugins();
	}

	@Override
	public void removeProcessing(InternetBankPlugin plugin) {
		activePlugins.remove(plugin.getProvider());
		savePlugins();
	}

	private void savePlugins() {
		// Joined with ';' to match the delimiter start uses to split the list again; order follows
		// HashMap iteration.
		settings.setString("active_plugins", String.join(";", activePlugins.keySet()));
		SafeConfiguration.writeProperties(settingsPath, settings);
	}

	@Override
	public Map<String, InternetBankProperty> getProperties(String bankid) {
		if (activePlugins.containsKey(bankid)) {
			return activePlugins.get(bankid).getProperties();
		} else {
			return Collections.emptyMap();
		}
	}

}
