/*
 * Factory contract for picking a browser; of() returns an implementation bound to the launcher
 * settings and port.
 */
package ru.vallera.viki.gwt.launcher.browser;

import ru.vallera.viki.gwt.launcher.LauncherUIInfo;

public interface BrowserFactory {

	static BrowserFactory of(LauncherUIInfo settings, int port) {
		return new BrowserFactoryImpl(settings, port);
	}

	Browser createBrowser();

	String getBrowserVersion();
}
