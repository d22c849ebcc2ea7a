/*
 * Stores which payment-system providers are enabled, in a properties file under the config
 * directory. load first migrates a legacy file name, then reads the properties. It rewrites the
 * active list when that list is missing or names retired providers. The list is kept as one
 * delimiter-joined property: setActivePlugins writes it back at once, and getActivePlugins turns
 * it into live plugins.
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
    public static final String NEW_PAY_SBP = "NewPaySBP";
    public static final String ACTIVE_PLUGINS = "active_plugins";

    private SafeConfiguration settings;
    private final Path settingsPathOld = Constants.PATH_CONFIG.resolve("internet_bank.properties");
    private final Path settingsPath = Constants.PATH_CONFIG.resolve("payment-systems.properties");

    @Override
    public PaymentSystemSettings load() {
        try {
            // Migration runs before loading so that the legacy content is read under the new name.
            // When both files exist, the legacy file is deleted and the current file wins.
            checkOldSettings();
            this.settings = SafeConfiguration.loadProperties(settingsPath);
            revalidatePlugins();
            return this;
        } catch (Exception e) {
            // Any failure, checked or not, reaches callers as an unchecked exception.
            throw new RuntimeException("Unable to load properties", e);
        }
    }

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

    /**
     * Activates NewPay when no active plugin list is stored. Otherwise removes the Sberbank and NSPK
     * plugins from the list, falling back to NewPay if nothing else remains.
     */
    @SuppressWarnings("unchecked")
    private void revalidatePlugins() {
        if (!settings.containsKey(ACTIVE_PLUGINS)) {
            settings.setPropertyAndSave(ACTIVE_PLUGINS, NEW_PAY_SBP);
        } else {
            Set<String> plugins = settings.getList(ACTIVE_PLUGINS, Collections.emptyList()).stream()
                    .map(Object::toString).collect(Collectors.toSet());
            boolean sberbankRemoved = plugins.remove(SBERBANK_SBP);
            boolean nspkRemoved = plugins.remove(NSPK_SBP);
            // For example, a stored list "NspkSBP,sberbankSBP" loses both entries, becomes empty
            // and is saved as "NewPaySBP". A stored "NewPaySBP" is left as is and not rewritten.
            if (sberbankRemoved || nspkRemoved) {
                if (plugins.isEmpty()) {
                    plugins.add(NEW_PAY_SBP);
                }
                setActivePlugins(plugins);
            }
        }
    }

    public SafeConfiguration getConfig() {
        return settings;
    }

    @Override
    public void save() {
        SafeConfiguration.writeProperties(settingsPath, settings);
    }

    public void setActivePlugins(Set<String> plugins) {
        // Joining with the config's own list delimiter lets getList split the value back into ids.
        // An empty set is stored as an empty string.
        settings.setPropertyAndSave(ACTIVE_PLUGINS, String.join(String.valueOf(settings.getListDelimiter()), plugins));
    }

    public Map<String, PaymentSystemPlugin> getActivePlugins(Map<String, PaymentSystemPlugin> plugins) {
        // NewPay is assumed when the key is absent. Names with no supported plugin are dropped,
        // and the result is keyed by each plugin's own provider rather than by the stored name.
        return settings.<Object> getList(ACTIVE_PLUGINS, Collections.singletonList(NEW_PAY_SBP)).stream()
                .filter(Objects::nonNull)
                .map(p -> plugins.getOrDefault(p.toString(), null))
                .filter(Objects::nonNull)
                .collect(Collectors.toMap(BankTerminal::getProvider, Function.identity()));
    }
}
