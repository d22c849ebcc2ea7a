package ru.vallera.viki.gwt.launcher.browser.linux;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ru.vallera.viki.gwt.launcher.LauncherUIInfo;
import ru.vallera.viki.gwt.launcher.browser.Browser;

/**
 * Chromium on Linux, with its profile in the working directory ("chromium").
 */
public abstract class BrowserLinux implements Browser {

	private static final Path PREFERENCES = Paths.get("chromium", "Default", "Preferences");

	protected abstract Logger getLogs();

	/**
	 * Marks the last exit of the profile as clean (so the browser offers no session restore after
	 * the cash was switched off) and sets its window to the screen size of the UI.
	 */
	protected void preparePreferences(LauncherUIInfo settings) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			ObjectNode root = Files.exists(PREFERENCES) ? (ObjectNode) mapper.readTree(PREFERENCES.toFile()) : mapper.createObjectNode();
			root.with("profile").put("exit_type", "Normal").put("exited_cleanly", true);
			root.with("browser").with("window_placement").put("left", 0).put("top", 0)
					.put("right", settings.getWidth()).put("bottom", settings.getHeight()).put("maximized", false);
			Files.createDirectories(PREFERENCES.getParent());
			mapper.writeValue(PREFERENCES.toFile(), root);
		} catch (IOException | ClassCastException e) {
			getLogs().error("Unable to prepare browser preferences", e);
		}
	}
}
