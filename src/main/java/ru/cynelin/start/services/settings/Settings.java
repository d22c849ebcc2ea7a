package ru.cynelin.start.services.settings;

/**
 * A store of named settings values.
 */
public interface Settings {
	void set(String key, Object value);

	String getString(String key);

	int getInt(String key, int defaultValue);

	long getLong(String key, long defaultValue);
}
