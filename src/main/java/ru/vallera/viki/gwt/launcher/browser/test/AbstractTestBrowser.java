/*
 * Starts the test-mode browser as a child process and ends it: setup stores the UI settings and
 * the port, launch runs the executable with the subclass's parameters for the local URL of that
 * port, and stop destroys the process. setup must come first, since launch reads the port.
 */
package ru.vallera.viki.gwt.launcher.browser.test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.browser.Browser;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.commandline.CommandLineService;

/**
 * Browser of the test mode: the executable (system property viki.browser.path, else the
 * default one) run with the parameters of the subclass; stop ends the process it started.
 */
public abstract class AbstractTestBrowser implements Browser {

	/**
	 * Logs under the Browser interface's name, so every test browser writes to the same logger.
	 */
	private static final Logger log = LoggerFactory.getLogger(Browser.class);

	private LauncherUIInfo settings;
	private int port;
	private Process process;

	protected abstract List<String> getBrowserParameters(String urlToOpen);

	protected String getDefaultExecutable() {
		return SystemUtils.IS_OS_WINDOWS ? System.getenv("APPDATA") + "/../local/Chromium/Application/chrome.exe" : "chromium-browser";
	}

	protected String getExecutable() {
		return System.getProperty("viki.browser.path", getDefaultExecutable());
	}

	protected LauncherUIInfo getSettings() {
		return settings;
	}

	@Override
	public void setup(LauncherUIInfo settings, int port) {
		this.settings = settings;
		this.port = port;
	}

	@Override
	public void launch() {
		List<String> command = new ArrayList<>();
		command.add(getExecutable());
		command.addAll(getBrowserParameters("http://localhost:" + port));
		try {
			log.debug("Start browser: {}", String.join(" ", command));
			// Keeps the started process so stop can end it; a second launch replaces the
			// reference, and stop then ends only the newest one.
			process = new ProcessBuilder(command).start();
		} catch (IOException e) {
			throw new IllegalStateException("Unable to start browser.", e);
		}
	}

	@Override
	public void stop(int code) {
		// Stop before launch does nothing; the code is not used.
		if (process != null) {
			process.destroy();
		}
	}

	/**
	 * The first line the browser prints for --version, null if it prints none or fails.
	 */
	@Override
	public String getVersion() {
		try {
			// Runs one command string with a ten-second timeout and skips blank output lines, so
			// leading empty lines are not taken as the version.
			return VikiBundleManager.getBean(CommandLineService.class).execCommand(getExecutable() + " --version", 10000L)
					.stream().filter(StringUtils::isNotBlank).findFirst().orElse(null);
		} catch (CommandLineException e) {
			log.warn("Can't detect browser version", e);
			return null;
		}
	}
}
