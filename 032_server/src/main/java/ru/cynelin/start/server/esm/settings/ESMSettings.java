/*
 * Reads and writes the ESM options in esm.properties under the config directory. load must run
 * first, because every accessor uses settings, which stays null until then.
 */
package ru.cynelin.start.server.esm.settings;

import java.nio.file.Path;
import java.util.Optional;

import ru.vallera.pos.settings.Settings;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.server.esm.ESMConst;

public class ESMSettings implements Settings<ESMSettings> {

    /**
     * Resolved once per instance, so load and save always target the same file.
     */
    private final Path path = Constants.PATH_CONFIG.resolve("esm.properties");
    private SafeConfiguration settings;

    @Override
    public ESMSettings load() {
        settings = SafeConfiguration.loadProperties(path);
        return this;
    }

    public SafeConfiguration getConfig() {
        return settings;
    }

    public void save() {
        SafeConfiguration.writeProperties(path, settings);
    }

    public boolean isUseProduction() {
        // When the key is missing, production is the default outside develop mode.
        return settings.getBooleanSafe("use_production", !DebugUtils.isDevelopMode());
    }

    public String getBaseURL() {
        // A missing base_url falls back to ESMConst.URL.
        return Optional.ofNullable(settings.getString("base_url")).orElse(ESMConst.URL);
    }

    public void setCheckMarkCodes(boolean value) {
        // Writes the "use" key through setBoolAndSave. isUseEsmModule and setUseEsmModule read and
        // write the same key.
        settings.setBoolAndSave("use", value);
    }

    public boolean isCheckMarkCodes() {
        return settings.getBooleanSafe("use", false);
    }


    /**
     * Whether marking codes are checked through the ESM module: the same "use" key as
     * isCheckMarkCodes, under the name the newer connector calls.
     */
    public boolean isUseEsmModule() {
        return isCheckMarkCodes();
    }

    public void setUseEsmModule(boolean value) {
        setCheckMarkCodes(value);
    }
}
