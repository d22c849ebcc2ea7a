/*
 * Keeps loyalty-service connection settings and credentials in welcome.properties under the config
 * directory. load reads the file and also fetches ServerSettings from SettingsManager, which
 * getUserEmail uses as its fallback, so load must precede any getter. Each host getter picks a
 * production or beta base address according to use_production, unless an agent_host override is
 * set. Setters for the token, email, refresh token and password persist immediately, and the
 * password passes through PasswordUtils encryption before it is stored.
 */
package ru.vallera.pos.settings.loyalty;

import java.nio.file.Path;
import java.util.Iterator;
import java.util.Optional;

import ru.vallera.pos.settings.ServerSettings;
import ru.vallera.pos.settings.Settings;
import ru.vallera.pos.settings.SettingsManager;
import ru.cynelin.utils.PasswordUtils;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.configuration.SafeConfiguration;

public class WelcomeSettings implements Settings<WelcomeSettings> {
    private static final int DEFAULT_TIMEOUT = 5000;
    private static final String WELCOME_CLUB_PRODUCTION = "https://login.partner-one.example/";
    private static final String WELCOME_CLUB_BETA = "https://login.test.partner-one.example/";
    private static final String KABINET_PRODUCTION = "https://portal.vendor.example/api/";
    private static final String KABINET_BETA = "https://portal-test.vendor.example/api/";
    private static final String LOYALTY_PRODUCTION = "https://shop-app.example/portal-api/";
    private static final String LOYALTY_BETA = "https://stage.shop-app.example/portal-api/";
    private final Path settingsPath = Constants.PATH_CONFIG.resolve("welcome.properties");
    private SafeConfiguration settings;
    private ServerSettings serverSettings;

    
    @Override
    public SafeConfiguration getConfig() {
        return settings;
    }

    @Override
    public void save() {
        SafeConfiguration.writeProperties(settingsPath, settings);
    }

    @Override
    public WelcomeSettings load() {

        settings = SafeConfiguration.loadProperties(settingsPath);
        serverSettings = SettingsManager.getSettings(ServerSettings.class);

        return this;
    }

    public boolean isUseProduction() {
        // When use_production is absent, production is the default unless a debug flag is present.
        return settings.getBooleanSafe("use_production", !DebugUtils.hasDebugFlag());
    }

    public void setUseProduction(boolean value) {
        settings.setBoolAndSave("use_production", value);
    }
    
    public String getWelcomeClubHost() {
        // The single agent_host key overrides all three host getters, so setting it points every
        // service at the same address.
        return Optional.ofNullable(settings.getString("agent_host")).orElseGet(() ->
                isUseProduction() ? WELCOME_CLUB_PRODUCTION : WELCOME_CLUB_BETA);
    }
    
    public String getKabibetHost() {
        return Optional.ofNullable(settings.getString("agent_host")).orElseGet(() ->
                isUseProduction() ? KABINET_PRODUCTION : KABINET_BETA);
    }

    public String getLoyaltyHost() {
        return Optional.ofNullable(settings.getString("agent_host")).orElseGet(() ->
                isUseProduction() ? LOYALTY_PRODUCTION : LOYALTY_BETA);
    }

    public String getToken() {
        return settings.getString("token");
    }

    public void setToken(String token) {
        settings.setStringAndSave("token", token);
    }

    public long getTimeout() {
        // The default passed here is DEFAULT_TIMEOUT, which is 5000.
        return settings.getLongSafe("timeout", DEFAULT_TIMEOUT);
    }

    public void updateSettings(Path file) {
        SafeConfiguration newSettings = SafeConfiguration.loadProperties(file);

        // Because the configuration is cleared first, keys missing from the new file, such as
        // token or password, do not survive the replacement.
        settings.clear();
        Iterator<String> keys = newSettings.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            settings.setProperty(key, newSettings.getProperty(key));
        }
        // Persists through the configuration's own save method rather than through
        // writeProperties, which save() in this class uses.
        settings.save();
    }

    public void setUserEmail(String email) {
        settings.setStringAndSave("email", email);
    }

    public String getUserEmail() {
        // Without a stored email, the owner from ServerSettings is returned, which relies on load
        // having set serverSettings.
        return settings.getString("email", serverSettings.getOwner());
    }
    
    public void setRefreshToken(String refreshToken) {
        settings.setStringAndSave("refreshToken", refreshToken);
    }
    
    public String getRefreshToken() {
        return settings.getString("refreshToken");
    }

    public String getPassword() {
        // The file holds the password only in encrypted form, and it is decrypted on every read.
        return PasswordUtils.decrypt(settings.getString("password"));
    }

    public void setPassword(String password) {
        settings.setStringAndSave("password", PasswordUtils.encrypt(password));
    }
}
