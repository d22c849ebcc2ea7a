/*
 * Contract for a UI browser that the launcher sets up, launches and stops, and that reports a
 * version.
 */
package ru.vallera.viki.gwt.launcher.browser;

import ru.vallera.viki.gwt.launcher.LauncherUIInfo;

public interface Browser {

	void launch();

	default void stop(int code) { }

	void setup(LauncherUIInfo settings, int port);

	String getVersion();
}
