package ru.cynelin.start.license;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * Activation of licence keys on the licence server.
 */
public interface LicenseModule {

    void start();

    /**
     * Activates a short key and returns the long key the server issued for it.
     */
    String activate(String shortKey);

    void approve(String shortKey, String longKey);

    /**
     * The licence server is used when its address is set.
     */
    default boolean isUse() {
        return StringUtils.isNotBlank(SettingsManager.getSettings(LicenseSettings.class).getBaseURL());
    }
}
