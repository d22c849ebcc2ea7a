/*
 * Stores payment terminal options in bank.properties: whether an external or an integrated
 * terminal is used, the provider, per-provider values such as port and baud rate, a persistent
 * request counter and the last daily log time. load() must be called before anything else, because
 * every method goes through the bankSettings field, which getConfig() also hands out directly.
 * Provider-scoped keys are built as "<provider>.<name>" from getProvider(), so the port and baud
 * rate methods follow whichever provider is current. Every setter saves at once, rewriting the
 * whole file.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;

import ru.cynelin.start.configuration.SafeConfiguration;

@SuppressWarnings("unused")
public class BankSettings implements Settings<BankSettings>, ModuleSettings {
    private final Path bankSettingsPath = CONFIG_PATH.resolve("bank.properties");
    private SafeConfiguration bankSettings;

    @Override
    public BankSettings load() {
        try {
            bankSettings = SafeConfiguration.loadProperties(bankSettingsPath);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    @Override
    public PropertiesConfiguration getConfig() {
        return bankSettings;
    }

    @Override
    public void save() {
        SafeConfiguration.writeProperties(bankSettingsPath, bankSettings);
    }

    private boolean isUseExternalTerminal() {
        return bankSettings.getBooleanSafe("useExternalTerminal", true);
    }

    private void setUseExternalTerminal(boolean useExternalTerminal) {
        bankSettings.setProperty("useExternalTerminal", useExternalTerminal);
        save();
    }

    private boolean isUseIntegratedTerminal() {
        return bankSettings.getBooleanSafe("useIntegratedTerminal", false);
    }

    private void setUseIntegratedTerminal(boolean useIntegratedTerminal) {
        bankSettings.setProperty("useIntegratedTerminal", useIntegratedTerminal);
        save();
    }

    public void setLastDailyLogTime(Date date) {
        bankSettings.setProperty("lastDailyLogTime", date.getTime());
        save();
    }

    public Date getLastDailyLogTime() {
        // An unset time comes back as the epoch (0 ms), not as null.
        return new Date(bankSettings.getLongSafe("lastDailyLogTime", 0L));
    }

    public String getCurrentBankProvider() {
        // The external flag wins: while it is set, the stored provider is ignored and "external"
        // is returned.
        if (isUseExternalTerminal()) {
            return "external";
        }
        return getProvider();
    }

    public void setCurrentBankProvider(String provider) {
        // The two terminal flags are kept mutually exclusive here; each of the three calls saves,
        // so the file is written three times.
        if ("external".equals(provider)) {
            setUseIntegratedTerminal(false);
            setUseExternalTerminal(true);
            setProvider("external");
        } else {
            setUseIntegratedTerminal(true);
            setUseExternalTerminal(false);
            setProvider(provider);
        }
    }

    public boolean isBankEnabled() {
        return isUseExternalTerminal() || isUseIntegratedTerminal();
    }

    public void setBankEnabled(boolean enabled) {
        // Enabling does not clear the other flag: with a provider stored, only the integrated flag
        // is set, otherwise only the external one. Disabling clears both and also drops the
        // current provider's baud rate.
        if (enabled) {
            if (getProvider() != null) {
                setUseIntegratedTerminal(true);
            } else {
                setUseExternalTerminal(true);
            }
        } else {
            setUseExternalTerminal(false);
            setUseIntegratedTerminal(false);
            setLastBaudRate(null);
        }
    }

    public String getLastUsedPort() {
        // If getProvider() returns null, string concatenation makes the key "null.port".
        return StringUtils.trimToNull(bankSettings.getString(getProvider() + ".port"));
    }

    /**
     * The next number of a request to the terminal; the counter is kept across restarts.
     */
    public String getNextTransId() {
        // The incremented value is saved before it is returned, so a restart continues the
        // sequence: a stored 41 writes 42 and returns "42", and no stored value gives "1".
        long id = bankSettings.getLong("transId", 0L) + 1;
        bankSettings.setProperty("transId", id);
        save();
        return String.valueOf(id);
    }

    public String getProperty(String provider, String keyName) {
        return StringUtils.trimToNull(bankSettings.getString(provider + "." + keyName));
    }

    public void setProperty(String provider, String keyName, String value) {
        // Blank values are stored as null through trimToNull, and getProperty trims again on read.
        bankSettings.setProperty(provider + "." + keyName, StringUtils.trimToNull(value));
        save();
    }

    public boolean isPrintSecondCopy() {
        return bankSettings.getBoolean("printSecondCopy", true);
    }

    public void setPrintSecondCopy(boolean printSecondCopy) {
        bankSettings.setBoolean("printSecondCopy", printSecondCopy);
        save();
    }

    private Integer getLastBaudRate() {
        return bankSettings.getIntSafe(getProvider() + ".baudRate", 115200);
    }

    public void setLastBaudRate(Integer baudRate) {
        bankSettings.setString(getProvider() + ".baudRate", baudRate == null ? null : baudRate.toString());
        save();
    }

    public List<Integer> getAvailableBaudRates() {
        // Once a baud rate is stored for the provider, only that rate is offered; otherwise the
        // four standard rates are offered, fastest first.
        if (bankSettings.containsKey(getProvider() + ".baudRate")) {
            return Collections.singletonList(getLastBaudRate());
        } else {
            return Arrays.asList(115200, 57600, 19200, 9600);
        }
    }
}
