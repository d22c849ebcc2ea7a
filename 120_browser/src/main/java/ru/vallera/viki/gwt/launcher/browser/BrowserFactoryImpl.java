/*
 * Picks and caches the browser implementation the launcher uses, choosing by test mode, standalone
 * product, browser settings, operating system and develop mode. The constructor captures the
 * settings and port and registers the factory in the bundle manager. createBrowser builds the
 * browser once and then sets it up with those values. getBrowserVersion reads back from that same
 * instance, so createBrowser must have run first.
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
	/**
	 * Read once at construction, so later changes to the custom-browser flag do not change the
	 * choice; test settings, by contrast, are read on each call.
	 */
	private final BrowserSettings browserSettings;

	private Browser browser;

	BrowserFactoryImpl(LauncherUIInfo settings, int port) {
		this.settings = settings;
		this.port = port;
		this.browserSettings = SettingsManager.getSettings(BrowserSettings.class);
		// Registers this instance under the BrowserFactory key, so other code can look it up.
		BundleManager.add(BrowserFactory.class, this);
	}

	@Override
	public Browser createBrowser() {
		// The instance is built only on the first call; later calls reuse it but still run setup
		// again below.
		if (browser == null) {
			if (SettingsManager.getSettings(TestSettings.class).isTestMode()) {
				if (SystemUtils.IS_OS_WINDOWS) {
					browser = new TestBrowser(SettingsManager.getSettings(TestSettings.class).isHeadlessMode());
				} else {
					if (DebugUtils.isDevelopMode()) {
						browser = new BrowserLinuxDevelopTest();
					} else {
						browser = new BrowserLinuxTest();
					}
				}
			} else {
				if (StartProductInfo.getInstance().isStandalone()) {
					if (browserSettings.isCustomBrowser()) {
						browser = new CustomBrowser();
					} else {
						browser = new BrowserCef();
					}
				} else {
					if (SystemUtils.IS_OS_WINDOWS) {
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
			}
		}

		browser.setup(settings, port);

		return browser;
	}

	@Override
	public String getBrowserVersion() {
		return browser.getVersion();
	}
}
