/*
 * Routes payment-system operations to per-provider plugins and tracks which providers are enabled.
 * The full set of supported plugins is fixed at construction. Which of them are active is read
 * from PaymentSystemSettings on every call. Each sale, refund or report request picks its plugin
 * by the bank id it carries. innerStart must finish before the other methods run, because settings
 * is only assigned there. Adding or removing a processing edits a fresh copy of the active map and
 * writes its keys back to settings.
 */
package ru.cynelin.internet;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.exception.BankException;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.CloseShiftListener;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.lang.V;
import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.cynelin.payment_systems.PaymentSystemSaleData;
import ru.cynelin.payment_systems.ReportOperation;

public class PaymentSystemModule implements PaymentSystem {

    /**
     * Every active plugin is looked up in this map. An inactive plugin is one whose provider is
     * missing from the stored settings list.
     */
    private final Map<String, PaymentSystemPlugin> plugins;
    private PaymentSystemSettings settings;

    /**
     * @param plugins all supported plugins, keyed by provider
     */
    public PaymentSystemModule(Map<String, PaymentSystemPlugin> plugins) {
        this.plugins = plugins;
    }

    public void start() throws CashException {
        // Loading runs off the calling thread, so start returns before settings is assigned and
        // before this module is registered as the PaymentSystem bundle.
        CoreExecutor.runAsync(this::innerStart, this.getClass());
    }

    public void innerStart() throws CashException {
        settings = SettingsManager.getSettings(PaymentSystemSettings.class);
        // Registration happens after settings are assigned, so the instance handed out can already
        // answer active-plugin queries.
        BundleManager.add(PaymentSystem.class, this);
    }

    @Override
    public Map<String, PaymentSystemPlugin> getActivePlugins() {
        // A new map is built on every call, so callers may change it without affecting stored
        // state. Only setActivePlugins persists a change.
        return settings.getActivePlugins(plugins);
    }

    @Override
    public String getSaleQRCode(PaymentSystemSaleData paymentSystemSaleData) throws BankException {
        // Null is returned when the bank id has no active plugin, and also when the plugin itself
        // returns null, because Optional.map turns a null result into empty.
        return Optional.ofNullable(getActivePlugin(paymentSystemSaleData.getBankId()))
                .map(p -> p.getSaleQRCode(paymentSystemSaleData))
                .orElse(null);
    }

    @Override
    public AuthorizationData initSale(PaymentSystemSaleData paymentSystemSaleData) {
        return Optional.ofNullable(getActivePlugin(paymentSystemSaleData.getBankId()))
                .map(p -> p.initSale(paymentSystemSaleData))
                .orElse(null);
    }

    @Override
    public AuthorizationData waitOrderStatus(PaymentSystemSaleData paymentSystemSaleData) {
        return Optional.ofNullable(getActivePlugin(paymentSystemSaleData.getBankId()))
                .map(p -> p.waitOrderStatus(paymentSystemSaleData))
                .orElse(null);
    }

    @Override
    public void interrupt(PaymentSystemSaleData paymentSystemSaleData) {
        Optional.ofNullable(getActivePlugin(paymentSystemSaleData.getBankId()))
                .ifPresent(p -> p.interrupt(paymentSystemSaleData));
    }

    @Override
    public AuthorizationData refund(RefundData refundData) {
        return Optional.ofNullable(getActivePlugin(refundData.getBankId()))
                .map(p -> p.refund(refundData))
                .orElse(null);
    }

    @Override
    public Collection<PaymentSystemPlugin> getActiveProcessings() {
        // Plugins are sorted by provider name, so providers "b" and "a" come out as a, b whatever
        // the map's iteration order.
        return getActivePlugins()
                .values()
                .stream()
                .sorted(Comparator.comparing(BankTerminal::getProvider))
                .collect(Collectors.toList());
    }

    @Override
    public Collection<PaymentSystemPlugin> getAvailableProcessings() {
        // The active list is read once before streaming. The result is the supported plugins minus
        // the active ones, ordered by their map key.
        var enabledPlugins = getActivePlugins();
        return plugins
                .entrySet()
                .stream()
                .filter(it -> !enabledPlugins.containsKey(it.getKey()))
                .sorted(Map.Entry.comparingByKey())
                .map(Map.Entry::getValue)
                .collect(Collectors.toList());
    }

    @Override
    public Collection<PaymentSystemPlugin> getSupportedProcessings() {
        return plugins.values();
    }

    @Override
    public void addProcessing(PaymentSystemPlugin paymentSystemPlugin) throws BankException {
        var activePlugins = getActivePlugins();
        // start runs only when the provider is not already active, so adding an enabled plugin
        // twice does not restart it.
        activePlugins.computeIfAbsent(paymentSystemPlugin.getProvider(), p -> {
            paymentSystemPlugin.start();
            return paymentSystemPlugin;
        });
        // The key set is persisted immediately. The plugin instance is not kept, because later
        // calls rebuild the active map from settings and the supported map.
        settings.setActivePlugins(activePlugins.keySet());
    }

    @Override
    public void removeProcessing(PaymentSystemPlugin paymentSystemPlugin) {
        var activePlugins = getActivePlugins();
        // Removal only drops the provider from the stored list, and the plugin is not stopped. An
        // unknown provider still causes the unchanged list to be rewritten.
        activePlugins.remove(paymentSystemPlugin.getProvider());
        settings.setActivePlugins(activePlugins.keySet());
    }

    @Override
    public PaymentSystemPlugin getActivePlugin(String provider) {
        return getActivePlugins().get(provider);
    }

    @Override
    public PaymentSystemPlugin getPlugin(String provider) {
        return plugins.get(provider);
    }

    @Override
    public List<BankTerminal> getActiveTerminals() {
        // Every supported plugin, active or not, is copied into a new list.
        return new ArrayList<>(plugins.values());
    }

    @Override
    public List<? extends ReportOperation> getAvailableOperations(String bankId) {
        return Optional.ofNullable(getActivePlugin(bankId))
                .map(PaymentSystemPlugin::getAvailableOperations)
                .orElse(Collections.emptyList());
    }

    @Override
    public List<String> dailyLog(String bankId, LocalDateTime day, CloseShiftListener closeShiftListener) {
        return Optional.ofNullable(getActivePlugin(bankId))
                .map(plugin -> plugin.dailyLog(day, closeShiftListener))
                .orElse(Collections.emptyList());
    }

    @Override
    public String getPaymentInstructionForDialog(String bankId) {
        // With no active plugin for the bank id, the V.L value for the given key is returned; the
        // two print methods below fall back the same way.
        return Optional.ofNullable(getActivePlugin(bankId))
                .map(PaymentSystemPlugin::getPaymentInstructionForDialog)
                .orElse(V.L("Settings.PaymentSystem.ScanQR"));
    }

    @Override
    public String getPaymentInstructionForPrint(String bankId) {
        return Optional.ofNullable(getActivePlugin(bankId))
                .map(PaymentSystemPlugin::getPaymentInstructionForPrint)
                .orElse(V.L("Settings.PaymentSystem.QR.Description"));
    }

    @Override
    public String getPaymentHintForPrint(String bankId) {
        return Optional.ofNullable(getActivePlugin(bankId))
                .map(PaymentSystemPlugin::getPaymentHintForPrint)
                .orElse(V.L("Settings.PaymentSystem.QR.Hint"));
    }
}
