/*
 * Holds the NewPay settings in a properties file under the config directory. The configuration is
 * loaded by load or injected through setConfig, and written back by save. Getters read the loaded
 * configuration on each call and fall back to built-in defaults. With no api-key or agent_host
 * stored, the production or beta constant is picked from use_production, which itself defaults to
 * true.
 */
package ru.cynelin.newpay;

import java.nio.file.Path;
import java.util.Optional;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.newpay.domain.Account;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.configuration.SafeConfiguration;

public class NewPaySettings implements Settings<NewPaySettings> {
    static final String PRODUCTION_AGENT_HOST = "https://newpayb2b.pro";
    static final String BETA_AGENT_HOST = "https://tester.newpayb2b.pro";
    private static final String PRODUCTION_API_KEY = "PRODUCTION_API_KEY_PLACEHOLDER";
    private static final String BETA_API_KEY = "BETA_API_KEY_PLACEHOLDER";

    private final Path path = Constants.PATH_CONFIG.resolve("newpay-sbp.properties");
    /**
     * Null until load or setConfig runs, and every getter and setter dereferences it, so one of
     * those two calls must come first.
     */
    private SafeConfiguration settings;

    @Override
    public NewPaySettings load() {
        try {
            // Any load failure is wrapped in an unchecked exception, so the caller never receives
            // a half-loaded instance.
            settings = SafeConfiguration.loadProperties(path);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load NewPay properties", e);
        }
    }

    @Override
    public SafeConfiguration getConfig() {
        return settings;
    }

    public void setConfig(SafeConfiguration settings) {
        this.settings = settings;
    }

    @Override
    public void save() {
        SafeConfiguration.writeProperties(path, settings);
    }

    public String getApiKey() {
        // A stored api-key wins over both constants. For example, with none stored and
        // use_production set to false, the beta key is returned.
        return Optional.ofNullable(settings.getString("api-key"))
                .orElseGet(() -> isUseProduction() ? PRODUCTION_API_KEY : BETA_API_KEY);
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

    public void setAccount(Account value) {
        // A null account clears pos-key through removeProperty, while a real account stores its
        // key through setStringAndSave.
        if (value == null) {
            settings.removeProperty("pos-key");
        } else {
            settings.setStringAndSave("pos-key", value.getKey());
        }
    }

    public boolean isUseProduction() {
        return settings.getBooleanSafe("use_production", true);
    }

    public void setUseProduction(boolean value) {
        settings.setBoolAndSave("use_production", value);
    }

    public String getAgentHost() {
        return Optional.ofNullable(settings.getString("agent_host"))
                .orElseGet(() -> isUseProduction() ? PRODUCTION_AGENT_HOST : BETA_AGENT_HOST);
    }

    public boolean isUsePrintSlip() {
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
