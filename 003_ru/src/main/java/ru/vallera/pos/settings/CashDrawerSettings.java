/*
 * Holds cash drawer options in cash_drawer.properties: whether a drawer close event is used,
 * whether the drawer opens on automatic withdrawal, and the open and close timeouts. load() fills
 * the cashDrawerSettings field that every other method needs, and each setter saves the whole file
 * at once. Both timeout getters share getTimeout, which turns stored text into a Duration with a
 * default for each timeout.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.time.Duration;

import org.slf4j.LoggerFactory;

import ru.cynelin.start.configuration.SafeConfiguration;

@SuppressWarnings("unused")
public class CashDrawerSettings implements Settings<CashDrawerSettings> {

    /**
     * These are the fallbacks getTimeout uses when a timeout is unset, cannot be parsed, or is not
     * positive.
     */
    private final static Duration DEFAULT_OPEN_TIMEOUT = Duration.ofSeconds(2);
    private final static Duration DEFAULT_CLOSE_TIMEOUT = Duration.ofMinutes(5);
    private final Path path = CONFIG_PATH.resolve("cash_drawer.properties");
    private SafeConfiguration cashDrawerSettings;

    @Override
    public CashDrawerSettings load() {
        try {
            cashDrawerSettings = SafeConfiguration.loadProperties(path);
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
    }

    public void save() {
        SafeConfiguration.writeProperties(path, cashDrawerSettings);
    }

    public boolean useCloseEvent() {
        return cashDrawerSettings.getBooleanSafe("useCloseEvent", false);
    }

    public void setUseCloseEvent(boolean useCloseEvent) {
        cashDrawerSettings.setBoolean("useCloseEvent", useCloseEvent);
        save();
    }

    public void setOpenOnAutoWithdrawal(boolean openOnAutoWithdrawal) {
        cashDrawerSettings.setBoolean("openOnAutoWithdrawal", openOnAutoWithdrawal);
        save();
    }

    public boolean isOpenOnAutoWithdrawal() {
        return cashDrawerSettings.getBooleanSafe("openOnAutoWithdrawal", false);
    }

    public Duration getOpenTimeout() {
        return getTimeout("openTimeout", DEFAULT_OPEN_TIMEOUT);
    }

    public Duration getCloseTimeout() {
        return getTimeout("closeTimeout", DEFAULT_CLOSE_TIMEOUT);
    }

    /**
     * Values use the ISO-8601 duration form read by Duration.parse. "PT30S" gives 30 seconds;
     * "PT0S" or "-PT5S" give the default; "30" fails to parse, logs a warning and also gives the
     * default.
     */
    private Duration getTimeout(String paramName, Duration defaultValue) {
        Duration openTimeout;
        String openTimeoutValue = cashDrawerSettings.getString(paramName);
        if (openTimeoutValue != null) {
            try {
                openTimeout = Duration.parse(openTimeoutValue);
                if (openTimeout.isNegative() || openTimeout.isZero()) {
                    openTimeout = defaultValue;
                }
            } catch (Exception e) {
                LoggerFactory.getLogger(CashDrawerSettings.class).warn("Unable to parse {} '{}'", paramName, openTimeoutValue);
                openTimeout = defaultValue;
            }
        } else {
            openTimeout = defaultValue;
        }
        return openTimeout;
    }
}
