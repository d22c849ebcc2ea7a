package ru.vallera.viki.gwt.launcher.browser.linux;

/**
 * The test-mode browser of a developer's machine (Google Chrome, as BrowserLinuxDevelop).
 */
public class BrowserLinuxDevelopTest extends BrowserLinuxTest {

	@Override
	protected String getDefaultExecutable() {
		return "google-chrome-stable";
	}
}
