package ru.vallera.pos.settings;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import ru.cynelin.start.configuration.SafeConfiguration;

/**
 * Holds one loaded instance of each settings class for the life of the program. The first request
 * creates the instance and loads it from its file.
 */
public class SettingsManager {
	private static final Map<Class<?>, Settings<?>> settings = new HashMap<>();

	private SettingsManager() {
	}

	/**
	 * Synchronized rather than computeIfAbsent, because a load() may itself ask for other settings.
	 */
	public static synchronized <T extends Settings<?>> T getSettings(Class<T> type) {
		Settings<?> instance = settings.get(type);
		if (instance == null) {
			try {
				instance = type.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Unable to create settings " + type.getName(), e);
			}
			instance.load();
			settings.put(type, instance);
		}
		return type.cast(instance);
	}

	/**
	 * The live configuration of the loaded settings kept in that file, or null when none holds it.
	 */
	public static synchronized SafeConfiguration getSettings(Path path) {
		Path target = path.toAbsolutePath().normalize();
		for (Settings<?> instance : settings.values()) {
			try {
				if (instance.getConfig() instanceof SafeConfiguration config && config.getFile() != null
						&& config.getFile().toPath().toAbsolutePath().normalize().equals(target)) {
					return config;
				}
			} catch (UnsupportedOperationException e) {
				// settings that do not expose their file
			}
		}
		return null;
	}
}
