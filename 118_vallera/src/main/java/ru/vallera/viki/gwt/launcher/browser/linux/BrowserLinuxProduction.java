/*
 * Drives the browser on a production Linux terminal through the gwt-browser.sh script in a fixed
 * storage folder. setup stores the UI settings and the port. launch prepares preferences from
 * those settings, empties the Chromium cache folder and runs the script with "start" and the port.
 * stop runs the same script with "stop". The script is never waited on, so launch and stop return
 * once the process is spawned.
 */
package ru.vallera.viki.gwt.launcher.browser.linux;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.browser.Browser;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.commandline.CommandLineService;

public class BrowserLinuxProduction extends BrowserLinux implements Browser {
    private static final Logger log = LoggerFactory.getLogger(Browser.class);

    private static final String BROWSER_DIR = "/mnt/data/tce/storage/crystal-cash/";
    private static final String GWT_BROWSER_SH = "gwt-browser.sh";
    private LauncherUIInfo settings;
    /**
     * Used as the port if launch runs before setup.
     */
    private int port = 8081;

    /**
     * Выполнение скрипта, управляющего запуском браузера.
     */
    @Override
    public void launch() {
        // Relies on setup having stored the settings; before setup this passes null.
        preparePreferences(settings);
        clearCashes();
        runProcess(BROWSER_DIR, GWT_BROWSER_SH, "start", String.valueOf(port));
    }

    private void clearCashes() {
        // A relative path, resolved against the application's working directory rather than
        // BROWSER_DIR.
        Path cashes = Paths.get("chromium", "cache", "Default");
        try {
            if (Files.exists(cashes) && Files.isDirectory(cashes)) {
                // Only the contents are removed and the folder itself is kept; a missing folder is
                // skipped.
                FileUtils.cleanDirectory(cashes.toFile());
            }
        } catch (IOException e) {
            log.error("Unable to clear caches", e);
        }
    }

    /**
     * Выполнение скрипта, закрывающего браузер.
     */
    @Override
    public void stop(int code) {
        try {
            // The exit code is not passed to the script, and any error is logged, so stop never
            // throws.
            runProcess(BROWSER_DIR, GWT_BROWSER_SH, "stop");
        } catch (Throwable e) {
            log.error("Error on stop browser", e);
        }
    }

    @Override
    public void setup(LauncherUIInfo settings, int port) {
        this.settings = settings;
        this.port = port;
    }
    
	@Override
	public String getVersion() {
		try {
			// Same parsing as the development launcher, but it queries chromium-browser: the first
			// "Chromium " line gives the text up to its next space.
			return VikiBundleManager.getBean(CommandLineService.class).execCommand("chromium-browser --version", 10000L).stream()
					.filter(s -> StringUtils.startsWith(s, "Chromium ")).map(s -> StringUtils.substringBetween(s, "Chromium ", " ")).findFirst().orElse(null);
		} catch (CommandLineException e) {
			log.warn("Can't detect browser version", e);
			return "Не известно";
		}
	}
	
    private void runProcess(String browserDir, String browserPath, String... browserParams) {
        // BROWSER_DIR ends with a slash, so plain concatenation forms the full path. For example,
        // runProcess(BROWSER_DIR, GWT_BROWSER_SH, "start", "8081") runs
        // ".../crystal-cash/gwt-browser.sh start 8081" inside that folder.
        String fullBrowserPath = browserDir + browserPath;
        List<String> command = new ArrayList<>();
        command.add(fullBrowserPath);
        Collections.addAll(command, browserParams);
        ProcessBuilder processBuilder = new ProcessBuilder(command);
        File directory = new File(browserDir);
        processBuilder.directory(directory);

        try {
            log.debug("Start browser: {}", String.join(" ", command));
            // The started process is neither kept nor waited on, so its exit status is never
            // checked.
            processBuilder.start();
        } catch (IOException e) {
            log.error("Unable to run command {} with params {}", fullBrowserPath, browserParams, e);
            throw new IllegalStateException("Unable to start browser.", e);
        }
    }

    @Override
    protected Logger getLogs() {
        return log;
    }
}
