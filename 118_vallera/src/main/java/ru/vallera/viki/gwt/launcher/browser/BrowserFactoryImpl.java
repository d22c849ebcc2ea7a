/*
 * Chooses and configures the Browser implementation for the current mode and operating system. The
 * constructor reads BrowserSettings once and registers this factory with BundleManager under
 * BrowserFactory. createBrowser makes its choice only on the first call and reuses the result
 * afterwards, but it calls setup on every call.
 */
package ru.vallera.viki.gwt.launcher.browser;

import org.apache.commons.lang3.SystemUtils;

import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.settings.BrowserSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.browser.embedded.BrowserCef;
import ru.vallera.viki.gwt.launcher.browser.embedded.CustomBrowser;
import ru.vallera.viki.gwt.launcher.browser.linux.BrowserLinuxDevelop;
import ru.vallera.viki.gwt.launcher.browser.linux.BrowserLinuxDevelopTest;
import ru.vallera.viki.gwt.launcher.browser.linux.BrowserLinuxProduction;
import ru.vallera.viki.gwt.launcher.browser.linux.BrowserLinuxTest;
import ru.vallera.viki.gwt.launcher.browser.test.TestBrowser;
import ru.vallera.viki.gwt.launcher.browser.windows.BrowserWindowsDevelop;
import ru.vallera.viki.gwt.launcher.browser.windows.BrowserWindowsProduction;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.DebugUtils;

class BrowserFactoryImpl implements BrowserFactory {

	private final LauncherUIInfo settings;
	private final int port;

	private Browser browser;

	/**
	 * Read once at construction, so the custom-browser flag is a snapshot, while TestSettings are
	 * read again on each createBrowser call.
	 */
	private BrowserSettings browserSettings;

	BrowserFactoryImpl(LauncherUIInfo settings, int port) {
		this.settings = settings;
		this.port = port;
		this.browserSettings = SettingsManager.getSettings(BrowserSettings.class);
		BundleManager.add(BrowserFactory.class, this);
	}

	@Override
	public Browser createBrowser() {
		// Checks run in this order: test mode, then standalone, then operating system combined
		// with the develop flag. For example, test mode on Linux outside develop mode gives
		// BrowserLinuxTest, and standalone with a custom browser gives CustomBrowser on any OS.
		if (browser == null) {
			if (SettingsManager.getSettings(TestSettings.class).isTestMode()) {
				// Windows test runs ignore the develop flag and use TestBrowser with the headless
				// setting.
				if (SystemUtils.IS_OS_WINDOWS) {
					browser = new TestBrowser(SettingsManager.getSettings(TestSettings.class).isHeadlessMode());
				} else if (DebugUtils.isDevelopMode()) {
					browser = new BrowserLinuxDevelopTest();
				} else {
					browser = new BrowserLinuxTest();
				}
			} else if (StartProductInfo.getInstance().isStandalone()) {
				if(browserSettings.isCustomBrowser()) {
					browser = new CustomBrowser();
				} else {
					browser = new BrowserCef();
				}
			} else if (SystemUtils.IS_OS_WINDOWS) {
				if (DebugUtils.isDevelopMode()) {
					browser = new BrowserWindowsDevelop();
				} else {
					browser = new BrowserWindowsProduction();
				}
			} else {
				if (DebugUtils.isDevelopMode()) {
					browser = new BrowserLinuxDevelop();
				} else {
					browser = new BrowserLinuxProduction();
				}
			}
		}
		// Runs even when a cached browser is returned, always with this factory's settings and
		// port.
		browser.setup(settings, port);
		return browser;
	}

	@Override
	public String getBrowserVersion() {
		// Needs createBrowser to have run first, because browser stays null until then.
		return browser.getVersion();
	}
}
