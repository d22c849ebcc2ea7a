/*
 * Holds shift-handling switches for external purchases in external_purchases.properties under the
 * config directory. load() must run first, because every getter and setter uses the configuration
 * it fills. Each setter writes the whole file back at once, so a change survives a restart without
 * a separate save call.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;

import ru.cynelin.start.configuration.SafeConfiguration;

public class ExternalPurchasesSettings implements Settings<ExternalPurchasesSettings> {

    private final Path settingsPath = Settings.CONFIG_PATH.resolve("external_purchases.properties");
    private SafeConfiguration settings;

    @Override
    public ExternalPurchasesSettings load() {
        // Callers either get the loaded instance back for chaining or an unchecked exception
        // wrapping the load failure.
        try {
            settings = SafeConfiguration.loadProperties(settingsPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public void save() {
        SafeConfiguration.writeProperties(settingsPath, settings);
    }

    public boolean isAutoPrepareShift() {
        // Off unless set; the two print switches below default to on.
        return settings.getBooleanSafe("autoPrepareShift", false);
    }

    public void setAutoPrepareShift(boolean value) {
        settings.setBoolean("autoPrepareShift", value);
        save();
    }

    public boolean isPrintOpenShiftDocument() {
        return settings.getBooleanSafe("printOpenShiftDocument", true);
    }

    public void setPrintOpenShiftDocument(boolean value) {
        settings.setBoolean("printOpenShiftDocument", value);
        save();
    }

    public boolean isPrintCloseShiftDocument() {
        return settings.getBooleanSafe("printCloseShiftDocument", true);
    }

    public void setPrintCloseShiftDocument(boolean value) {
        settings.setBoolean("printCloseShiftDocument", value);
        save();
    }

}
