/*
 * Loads the payment-system properties file, first moving or deleting an older file name, then
 * prunes retired plugin names from the active-plugin list and saves the result. Other methods read
 * the configuration that load() fills in, so load() has to be called first. getActivePlugins turns
 * the stored names into plugin instances keyed by their provider.
 */
package ru.cynelin.internet;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import ru.vallera.pos.bank.BankTerminal;
import ru.vallera.pos.settings.Settings;
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.configuration.SafeConfiguration;

public class PaymentSystemSettings implements Settings<PaymentSystemSettings> {

    public static final String NSPK_SBP = "NspkSBP";
    public static final String SBERBANK_SBP = "sberbankSBP";
    public static final String YANDEX_PAY_SBP = "YandexPaySBP";
    public static final String ACTIVE_PLUGINS = "active_plugins";

    /**
     * Stays null until load() runs, and every other method dereferences it.
     */
    private SafeConfiguration settings;

    private final Path settingsPathOld = Constants.PATH_CONFIG.resolve("internet_bank.properties");
    private final Path settingsPath = Constants.PATH_CONFIG.resolve("payment-systems.properties");

    @Override
    public PaymentSystemSettings load() {
        try {
            // Migration runs before loading so the read comes from the new path; I/O errors are
            // ignored, so loading continues with whatever file is there.
            checkOldSettings();
            this.settings = SafeConfiguration.loadProperties(settingsPath);
            revalidatePlugins();
        } catch (Exception e) {
            // Every failure, including a save during revalidation, is rethrown unchecked.
            throw new RuntimeException("Unable to load properties", e);
        }

        return this;
    }

    // Migrates the old settings file to the new name, or deletes it if the new file already exists
    private void checkOldSettings() {
        if (Files.exists(settingsPathOld)) {
            try {
                if (Files.exists(settingsPath)) {
                    Files.delete(settingsPathOld);
                } else {
                    Files.move(settingsPathOld, settingsPath, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {
            }
        }
    }

    // Drops NewPay, Sberbank and NSPK plugins from the active list; falls back to Yandex Pay if none remain
    private void revalidatePlugins() {
        if (!settings.containsKey(ACTIVE_PLUGINS)) {
            settings.setPropertyAndSave(ACTIVE_PLUGINS, YANDEX_PAY_SBP);
        } else {
            // Collecting into a Set drops duplicates and order, so a stored list of "a,b,a"
            // becomes {a,b}.
            Set<String> plugins = settings.getList(ACTIVE_PLUGINS, Collections.emptyList()).stream()
                    .map(Object::toString)
                    .collect(Collectors.toSet());
            boolean newpayRemoved = plugins.remove("NewPaySBP");
            boolean sberbankRemoved = plugins.remove(SBERBANK_SBP);
            boolean nspkRemoved = plugins.remove(NSPK_SBP);
            // The list is written back only when something was removed; for example, a list
            // holding just sberbankSBP empties, gets YANDEX_PAY_SBP, and is saved.
            if (newpayRemoved || sberbankRemoved || nspkRemoved) {
                if (plugins.isEmpty()) {
                    plugins.add(YANDEX_PAY_SBP);
                }
                this.setActivePlugins(plugins);
            }
        }
    }

    public SafeConfiguration getConfig() {
        return this.settings;
    }

    public void save() {
        SafeConfiguration.writeProperties(settingsPath, this.settings);
    }

    public void setActivePlugins(Set<String> plugins) {
        // Joins with the configuration's own list delimiter so getList splits it back into the
        // same names; Set iteration order decides the stored order.
        settings.setPropertyAndSave(ACTIVE_PLUGINS, String.join(String.valueOf(settings.getListDelimiter()), plugins));
    }

    public Map<String, PaymentSystemPlugin> getActivePlugins(Map<String, PaymentSystemPlugin> plugins) {
        // The default applies only when the key is absent; names with no matching plugin are
        // dropped, and Collectors.toMap throws if two plugins report the same provider.
        return settings.getList(ACTIVE_PLUGINS, Collections.singletonList(YANDEX_PAY_SBP)).stream()
                .filter(Objects::nonNull)
                .map(p -> plugins.getOrDefault(p.toString(), null))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(BankTerminal::getProvider, Function.identity()));
    }
}
