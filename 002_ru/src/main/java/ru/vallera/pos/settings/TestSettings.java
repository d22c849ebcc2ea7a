/*
 * Holds test and developer options read from test.properties, resolved against the working
 * directory rather than the config folder. Test mode and headless mode can also be switched on by
 * a system property. The browser path falls back from the file, to a system property, to an
 * operating-system default. Several remote ports carry fixed defaults, and setTimeZone writes to
 * disk at once through save.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;

import ru.cynelin.start.configuration.SafeConfiguration;

public class TestSettings implements Settings<TestSettings> {
    private final Path testSettingsPath = Paths.get("test.properties");
    private SafeConfiguration test;

    @Override
    public TestSettings load() {
        try {
            test = SafeConfiguration.loadProperties(testSettingsPath);
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to load properties", e);
        }
        return this;
    }

    @Override
    public SafeConfiguration getConfig() {
        return test;
    }

    @Override
    public void save() {
        SafeConfiguration.writeProperties(testSettingsPath, test);
    }

    public boolean isTestMode() {
        // Either the file flag or the viki.testMode system property enables test mode, so the
        // property can turn it on but never off.
        return test.getBooleanSafe("testMode", false) ||
                BooleanUtils.toBoolean(System.getProperty("viki.testMode"));
    }

    public boolean isHeadlessMode() {
        return test.getBooleanSafe("headlessMode", false) ||
                BooleanUtils.toBoolean(System.getProperty("viki.headlessMode"));
    }

    public String getBrowserPath() {
        String browserPath = test.getString("browserPath");
        // A key present in the file wins even when its value is blank, while the system property
        // is used only when it is not blank.
        if (browserPath != null) return browserPath;

        browserPath = System.getProperty("viki.browser.path");
        if (StringUtils.isNotBlank(browserPath)) return browserPath;

        if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows the path is built from the APPDATA environment variable; if that variable
            // is unset, string concatenation puts the text "null" at the start.
            return System.getenv().get("APPDATA") + "/../local/Chromium/Application/chrome.exe";
        }
        else {
            return "/usr/bin/chromium-browser";
        }
    }

    public int getRemotePort() {
        return test.getInt("remotePort", 4040);
    }

    public void setTimeZone(ZoneId timeZone) {
        test.setString("timeZone", timeZone.getId());
        // Each time-zone change is persisted immediately through save, and the zone is stored by
        // its id.
        save();
    }

    public int getBankRemotePort() {
        return test.getInt("bankRemotePort", 4042);
    }

    public int getCRPTRemotePort() {
        return test.getInt("crptRemotePort", 4045);
    }

    public int getHubBridgeRemotePort() {
        return test.getInt("hubRemotePort", 4041);
    }

    public int getRemoteScannerPort() {
        return test.getIntSafe("remoteScannerPort", 5555);
    }

    public List<Integer> getExcludeLicences() {
        // Entries are split on semicolons and blank pieces are skipped, so "1;;3;" gives [1, 3]. A
        // non-numeric piece makes parseInt throw NumberFormatException, and an absent key gives an
        // empty list.
        return test.containsKey("excludeLicences") ? Arrays.stream(test.getString("excludeLicences").split(";")).
                filter(StringUtils::isNotBlank).
                map(Integer::parseInt).
                collect(Collectors.toList()) :
                Collections.emptyList();
    }

    public int getLoyaltyRemotePort() {
        return test.getInt("loyaltyRemotePort", 4044);
    }

    public int getKonturMarketRemotePort() {
        return test.getInt("konturMarketRemotePort", 4046);
    }

}
