/*
 * Holds the catalog connection properties from national_catalog.properties in the configuration
 * directory, with a default for each missing key. load must run before any getter, because the
 * configuration stays null until then, and save writes it back to the same file.
 */
package ru.cynelin.start.server.national_catalog;

import java.nio.file.Path;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.SafeConfiguration;

import static ru.cynelin.start.configuration.Constants.PATH_CONFIG;

public class NationalCatalogSettings implements Settings<NationalCatalogSettings> {

    private final Path settingsPath = PATH_CONFIG.resolve("national_catalog.properties");
    private SafeConfiguration settings;

    public SafeConfiguration getConfig() {
        return settings;
    }

    public void save() {
        SafeConfiguration.writeProperties(settingsPath, settings);
    }

    @Override
    public NationalCatalogSettings load() {
        settings = SafeConfiguration.loadProperties(settingsPath);
        return this;
    }

    public String getApiKey() {
        return settings.getString("apiKey", "YOUR_API_KEY");
    }

    public String getBaseURL() {
        return settings.getString("url", "https://апи.национальный-каталог.рф");
    }

    public long getTimeout() {
        // This value is in milliseconds; the helper uses it as the wait limit for each response.
        return settings.getLong("timeout", 500L);
    }
}
