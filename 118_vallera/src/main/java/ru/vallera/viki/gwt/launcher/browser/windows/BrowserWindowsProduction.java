package ru.vallera.viki.gwt.launcher.browser.windows;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.pos.settings.BrowserSettings;
import ru.vallera.pos.settings.SettingsManager;

public class BrowserWindowsProduction extends BrowserWindowsBase {

    private final BrowserSettings browserSettings = SettingsManager.getSettings(BrowserSettings.class);

    @Override
    protected List<String> createRunString() {
        List<String> result = Stream.of(
                BROWSER_PATH.toString(),
                "--app=\"http://localhost:" + port + "\"",

                // disable OS specific UI scale factor
                "--force-device-scale-factor",
                "--device-scale-factor=90",

                // disable overscroll history navigation
                "--overscroll-history-navigation=0",
                // Incognito mode
                "--incognito",
                "--disable-translate",
                "--disable-infobars",
                "--disable-suggestions-service",
                "--disable-save-password-bubble",
                "--disable-device-discovery-notifications",
                "--disable-sync-preferences",
                "--no-first-run")
                .collect(Collectors.toList());
        // Extra flags from BrowserSettings replace --kiosk. When the list is present its flags are
        // appended and --kiosk is left out, so an empty list yields neither; only null adds
        // --kiosk.
        List<String> params = browserSettings.getBrowserParams();
        if (params != null) {
            result.addAll(params);
        } else {
            result.add("--kiosk");
        }
        return result;
    }

    @Override
    public Path getDefaultBrowserPath() {
        // The path climbs one level up from APPDATA and then descends into local.
        return Paths.get(System.getenv("APPDATA") + "/../local/Chromium/Application/chrome.exe");
    }
}
