/*
 * Keeps the payment module's settings in a properties file under the config directory, read and
 * written through SafeConfiguration. load() must run before the getters and setters, since they
 * all use the settings field that it assigns. Each load also renames an older file to the current
 * name and drops the use_production key. An unset host or api-key falls back to a class constant,
 * and most setters persist at once through the ...AndSave calls.
 */
package ru.cynelin.yandex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.yandex.domain.Account;

public class YandexPaySettings implements Settings<YandexPaySettings> {

    static final String PRODUCTION_AGENT_HOST = "https://api.qr.yandex.net/api";
    private static final String PRODUCTION_API_KEY = "YOUR_API_KEY";
    private final Path oldPath = Constants.PATH_CONFIG.resolve("newpay-sbp.properties");
    private final Path path = Constants.PATH_CONFIG.resolve("yandex-pay-sbp.properties");
    private SafeConfiguration settings;

    @Override
    public YandexPaySettings load() {
        try {
            // If the older file exists, it is moved onto the current path, replacing any file
            // already there, so its values become the ones loaded.
            if (Files.exists(oldPath)) {
                Files.move(oldPath, path, StandardCopyOption.REPLACE_EXISTING);
            }

            settings = SafeConfiguration.loadProperties(path);
            // The key is removed and the file saved on every load, so use_production never remains
            // after load() returns.
            settings.clearProperty("use_production");
            settings.save();
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load NewPay properties", e);
        }
    }

    public SafeConfiguration getConfig() {
        return settings;
    }

    public void setConfig(SafeConfiguration settings) {
        this.settings = settings;
    }

    public void save() {
        // Writes the whole current configuration to path, including anything replaced through
        // setConfig.
        SafeConfiguration.writeProperties(path, settings);
    }

    public String getApiKey() {
        // A missing api-key yields PRODUCTION_API_KEY; an empty string is returned as it is.
        return Optional.ofNullable(settings.getString("api-key")).orElse(PRODUCTION_API_KEY);
    }

    public String getUserToken() {
        return settings.getString("user-token");
    }

    public void setUserToken(String value) {
        settings.setStringAndSave("user-token", value);
    }

    public String getAccountKey() {
        return settings.getString("pos-key");
    }

    /**
     * Passing null clears the stored pos-key; otherwise the account's key is stored and later
     * returned by getAccountKey.
     */
    public void setAccount(Account value) {
        if (value == null) {
            settings.removeProperty("pos-key");
        } else {
            settings.setStringAndSave("pos-key", value.getKey());
        }
    }

    public String getAgentHost() {
        return Optional.ofNullable(settings.getString("agent_host")).orElse(PRODUCTION_AGENT_HOST);
    }

    public boolean isUsePrintSlip() {
        // When the key is absent, slip printing defaults to on; the daily report below defaults to
        // off.
        return settings.getBooleanSafe("print_slip", true);
    }

    public void setUsePrintSlip(boolean value) {
        settings.setBoolAndSave("print_slip", value);
    }

    public boolean isUseDailyReport() {
        return settings.getBooleanSafe("daily_report", false);
    }

    public void setUseDailyReport(boolean useDailyReport) {
        settings.setBoolAndSave("daily_report", useDailyReport);
    }
}
