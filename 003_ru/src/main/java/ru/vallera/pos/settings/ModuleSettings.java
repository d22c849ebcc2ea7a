/*
 * Shared provider accessors for settings types that expose a PropertiesConfiguration and a save().
 */
package ru.vallera.pos.settings;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;

public interface ModuleSettings {

    PropertiesConfiguration getConfig();

    void save();

    default String getProvider() {
        return StringUtils.trimToNull(getConfig().getString("provider"));
    }

    default void setProvider(String provider) {
        // Blank input is stored as null, and the change is saved at once.
        getConfig().setProperty("provider", StringUtils.trimToNull(provider));
        save();
    }

}
