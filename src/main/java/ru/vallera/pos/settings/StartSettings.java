/*
 * Keeps the start-up flags, display options, the last processed flag file name, the recorded start
 * timings and the profile list in start.properties. load() stores the parsed file that every
 * accessor uses, so it runs first. Each setter here saves the file in the same call, so nothing is
 * held back for a later save.
 */
package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Program start settings kept in start.properties: first-start wizard state, screen mode and the
 * timings of the last start (seconds) that size the splash progress.
 */
public class StartSettings implements Settings<StartSettings> {
	private final Path path = CONFIG_PATH.resolve("start.properties");
	private SafeConfiguration settings;

	@Override
	public StartSettings load() {
		settings = SafeConfiguration.loadProperties(path);
		return this;
	}

	@Override
	public SafeConfiguration getConfig() {
		return settings;
	}

	@Override
	public void save() {
		SafeConfiguration.writeProperties(path, settings);
	}

	public boolean isFirstSetupComplete() {
		return settings.getBooleanSafe("firstSetupComplete", false);
	}

	public void setFirstSetupComplete(boolean value) {
		settings.setBoolAndSave("firstSetupComplete", value);
	}

	/**
	 * Autorun and full screen are read with true as default and the other flags with false, so
	 * these two are on until they are switched off.
	 */
	public boolean isAutorun() {
		return settings.getBooleanSafe("autorun", true);
	}

	public void setAutorun(boolean value) {
		settings.setBoolAndSave("autorun", value);
	}

	public boolean isFullScreenMode() {
		return settings.getBooleanSafe("fullScreenMode", true);
	}

	public void setFullScreenMode(boolean value) {
		settings.setBoolAndSave("fullScreenMode", value);
	}

	public boolean isDecreaseResolution() {
		return settings.getBooleanSafe("decreaseResolution", false);
	}

	public boolean isUseLockScreen() {
		return settings.getBooleanSafe("useLockScreen", false);
	}

	public void setUseLockScreen(boolean value) {
		settings.setBoolAndSave("useLockScreen", value);
	}

	public String getLastProcessedFlagFileName() {
		return settings.getString("lastProcessedFlagFileName");
	}

	public void setLastProcessedFlagFileName(String value) {
		settings.setStringAndSave("lastProcessedFlagFileName", value);
	}

	/**
	 * Timings are read with 0 as default, which is what a caller gets before any start has been
	 * recorded.
	 */
	public long getLastStartUpDuration() {
		return settings.getLongSafe("lastStartUpDuration", 0);
	}

	public void setLastStartUpDuration(long seconds) {
		settings.setPropertyAndSave("lastStartUpDuration", seconds);
	}

	public long getLastSplashDuration() {
		return settings.getLongSafe("lastSplashDuration", 0);
	}

	public void setLastSplashDuration(long seconds) {
		settings.setPropertyAndSave("lastSplashDuration", seconds);
	}

	/**
	 * Comma-separated Spring profiles to activate; empty when none are set.
	 */
	public Set<String> getSpringProfiles() {
		Set<String> profiles = new LinkedHashSet<>();
		// Blank entries are skipped and the rest are trimmed, and the LinkedHashSet keeps
		// first-seen order and drops repeats, so the entries dev, blank, test, dev give [dev,
		// test].
		for (String profile : settings.getStringArray("springProfiles")) {
			if (!profile.isBlank()) {
				profiles.add(profile.trim());
			}
		}
		return profiles;
	}
}
