/*
 * Runs the web UI in an external Chromium-based executable instead of an embedded frame, and shuts
 * the application down when that process exits. The executable comes from browser settings or a
 * default path. launch starts it from its own folder with a command built by createRunString, then
 * waits for it on a background task.
 */
package ru.vallera.viki.gwt.launcher.browser.embedded;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.BrowserSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.launcher.browser.windows.BrowserWindowsBase;

public class CustomBrowser extends BrowserWindowsBase {

	protected static final Logger log = LoggerFactory.getLogger(CustomBrowser.class);

	private final BrowserSettings browserSettings = SettingsManager.getSettings(BrowserSettings.class);

	public CustomBrowser() {
		BROWSER_PATH = Optional.ofNullable(browserSettings.getBrowserPath()).orElse(getDefaultBrowserPath());
	}

	@Override
	public void launch() {
		List<String> out = createRunString();
		ProcessBuilder processBuilder = new ProcessBuilder(out);
		File directory = BROWSER_PATH.getParent().toFile();
		processBuilder.directory(directory);
		try {
			Process process = processBuilder.start();
			// Records timings and this JVM's process id, not the browser's.
			BrowserCef.writePID();
			String commandLine = String.join(" ", out);
			log.debug("Browser process has run in directory {}: {}", directory.getAbsolutePath(), commandLine);
			// Waiting runs off the calling thread; the finally block asks the core to shut down
			// whether the process exited or the wait failed.
			CoreExecutor.runAsync(
					() -> {
						try {
							process.waitFor();
						} catch (Exception e) {
							throw new IllegalStateException("Cannot waitFor browser process.", e);
						} finally {
							log.debug("Try to shutdown POS application");
							RegistratorImpl.getManagerInstance().getUIManagerSync().getCoreManager().doShutdown();
						}
					}, "CustomBrowser"
			);
		} catch (Exception e) {
			throw new IllegalStateException("Cannot execute browser.", e);
		}
	}

	@Override
	public String getVersion() {
		return "Не известно";
	}

	@Override
	protected List<String> createRunString() {
		List<String> result = new ArrayList<>(Arrays.asList(
				BROWSER_PATH.toString(),
				"--app=http://localhost:" + port));
		List<String> params = browserSettings.getBrowserParams();
		if (params != null) {
			result.addAll(params);
		} else {
			result.addAll(Arrays.asList(
					"--window-size=1040,804",
					"--force-device-scale-factor",
					"--overscroll-history-navigation=0",
					"--disable-translate",
					"--disable-infobars",
					"--disable-suggestions-service",
					"--disable-save-password-bubble",
					"--disable-device-discovery-notifications",
					"--disable-sync-preferences",
					"--no-first-run"
			));
		}
		return result;
	}

	@Override
	public Path getDefaultBrowserPath() {
		// Built from the APPDATA environment variable, going up one folder and then into local.
		return Paths.get(System.getenv().get("APPDATA") + "/../local/Chromium/Application/chrome.exe");
	}
}
