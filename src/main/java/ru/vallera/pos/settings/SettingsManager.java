package ru.vallera.pos.settings;

import java.util.HashMap;
import java.util.Map;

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
}
