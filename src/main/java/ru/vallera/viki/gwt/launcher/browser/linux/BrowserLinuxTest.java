package ru.vallera.viki.gwt.launcher.browser.linux;

import java.util.Arrays;
import java.util.List;

import ru.vallera.viki.gwt.launcher.browser.test.AbstractTestBrowser;

/**
 * Chromium of the test mode on Linux: an application window of the UI's size at the top left.
 */
public class BrowserLinuxTest extends AbstractTestBrowser {

	@Override
	protected List<String> getBrowserParameters(String urlToOpen) {
		return Arrays.asList("--app=" + urlToOpen,
				"--window-size=" + System.getProperty("viki.browser.window-size", getSettings().getWidth() + "," + getSettings().getHeight()),
				"--window-position=" + System.getProperty("viki.browser.window-position", "0,0"),
				"--no-sandbox");
	}
}
