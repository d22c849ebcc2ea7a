/*
 * Keeps the alcohol sale checks (time restriction, age validation, slip printing and excise
 * validation in a check) in alcohol.properties under CONFIG_PATH. load() must run first: it fills
 * the alcoholSettings field that every getter and setter uses, and until then those calls fail
 * with a NullPointerException. Getters read a key with a built-in fallback. Each setter changes
 * the in-memory value and then calls save(), which writes the whole configuration back to the same
 * file.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;

@SuppressWarnings("unused")
public class AlcoholSettings implements Settings<AlcoholSettings> {

    private final Path alcoholRestrictionsPath = CONFIG_PATH.resolve("alcohol.properties");
    private SafeConfiguration alcoholSettings;

    @Override
    public AlcoholSettings load() {
        try {
            alcoholSettings = SafeConfiguration.loadProperties(alcoholRestrictionsPath);
            return this;
        } catch (Exception e) {
            // Any load failure is rethrown unchecked, so callers of load() get a RuntimeException
            // that carries the cause instead of a checked exception.
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public void save() {
        SafeConfiguration.writeProperties(alcoholRestrictionsPath, alcoholSettings);
    }

    public boolean isTimeRestrictionEnabled() {
        return alcoholSettings.getBooleanSafe("timeRestrictionEnabled", true);
    }

    public void setTimeRestrictionEnabled(boolean isRestricted) {
        alcoholSettings.setProperty("timeRestrictionEnabled", isRestricted);
        save();
    }

    public long getPreAddPaymentProductCheckLimitDelay() {
        // The fallback is 60000 when the key is unset; no method here writes this key, so it
        // changes only when the file is edited.
        return alcoholSettings.getLongSafe("preAddPaymentProductCheckLimitDelay", 60000L);
    }

    public boolean isValidateAge() {
        return alcoholSettings.getBooleanSafe("ValidateAge", true);
    }

    public void setValidateAge(boolean value) {
        alcoholSettings.setBoolean("ValidateAge", value);
        save();
    }

    public boolean isPrintSlip() {
        return alcoholSettings.getBooleanSafe("PrintSlip", true);
    }

    public void setPrintSlip(boolean value) {
        alcoholSettings.setBoolean("PrintSlip", value);
        save();
    }

    public void setValidateExciseInCheck(boolean value) {
        alcoholSettings.setBoolean("ValidateExciseInCheck", value);
        save();
    }

    public boolean isValidateExciseInCheck() {
        return alcoholSettings.getBooleanSafe("ValidateExciseInCheck", false);
    }

    public void setValidateTime(Boolean value) {
        alcoholSettings.setBoolean("ValidateTime", value);
        save();
    }

    public boolean isValidateTime() {
        return alcoholSettings.getBooleanSafe("ValidateTime", true);
    }

}
