/*
 * Starts google-chrome-stable as a detached process pointed at the local server, for development
 * on Linux. setup only stores the port. launch does not wait for or track the process, and
 * getVersion asks the browser's command line for its version.
 */
package ru.vallera.viki.gwt.launcher.browser.linux;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.browser.Browser;
import ru.cynelin.start.services.commandline.CommandLineException;
import ru.cynelin.start.services.commandline.CommandLineService;

public class BrowserLinuxDevelop implements Browser {

	private static final Logger log = LoggerFactory.getLogger(Browser.class);
	
	/**
	 * Stays 0 until setup is called.
	 */
	private int port;

	@Override
	public void launch() {
		ProcessBuilder processBuilder = new ProcessBuilder(createRunString());
		try {
			processBuilder.start();
		} catch (IOException e) {
			log.error("Unable to run browser ", e);
			throw new IllegalStateException("Unable to start browser.", e);
		}
	}

	private List<String> createRunString() {
		return Arrays.asList("google-chrome-stable",
				System.getProperty("viki.browser.mode", "--app=") + "http://localhost:" + port);
	}

	@Override
	public void setup(LauncherUIInfo settings, int port) {
		this.port = port;
	}

	@Override
	public String getVersion() {
		try {
			// Takes the first output line starting with "Chromium " and returns the text up to the
			// next space, so "Chromium 90.0 built" gives "90.0". With no such line the result is
			// null.
			return VikiBundleManager.getBean(CommandLineService.class).execCommand("google-chrome-stable --version", 10000L).stream()
					.filter(s -> StringUtils.startsWith(s, "Chromium ")).map(s -> StringUtils.substringBetween(s, "Chromium ", " ")).findFirst().orElse(null);
		} catch (CommandLineException e) {
			log.warn("Can't detect browser version", e);
			// A failed command returns a fixed "unknown" text instead of null.
			return "Не известно";
		}
	}
}
