package ru.cynelin.start.configuration;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties file in UTF-8 that keeps Russian text unescaped. A missing file loads as an empty
 * configuration bound to its path; writes go to a temporary file that then replaces the target,
 * so a power loss mid-write never leaves a half-written file. Malformed values read through the
 * *Safe getters give the default instead of an exception.
 */
public class SafeConfiguration extends PropertiesConfiguration {
	private static final Logger log = LoggerFactory.getLogger(SafeConfiguration.class);

	private SafeConfiguration() {
		setEncoding(StandardCharsets.UTF_8.name());
		setIOFactory(new UnescapeIOFactory());
	}

	/**
	 * @param reloading re-read the file when it changes on disk
	 */
	public static SafeConfiguration create(Path path, boolean reloading) throws ConfigurationException {
		SafeConfiguration config = new SafeConfiguration();
		config.setFile(path.toFile());
		if (Files.exists(path)) {
			config.load();
		}
		if (reloading) {
			config.setReloadingStrategy(new FileChangedReloadingStrategy());
		}
		return config;
	}

	public static SafeConfiguration loadProperties(Path path) {
		return loadProperties(path, false);
	}

	public static SafeConfiguration loadProperties(Path path, boolean reloading) {
		try {
			return create(path, reloading);
		} catch (ConfigurationException e) {
			throw new RuntimeException("Unable to load properties from " + path, e);
		}
	}

	public static void writeProperties(Path path, PropertiesConfiguration config) {
		try {
			Path parent = path.toAbsolutePath().getParent();
			Files.createDirectories(parent);
			Path temp = Files.createTempFile(parent, path.getFileName().toString(), ".tmp");
			try (Writer out = new OutputStreamWriter(Files.newOutputStream(temp), StandardCharsets.UTF_8)) {
				config.save(out);
			}
			Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | ConfigurationException e) {
			log.error("Unable to write properties to {}", path, e);
		}
	}

	@Override
	public void save() {
		writeProperties(getFile().toPath(), this);
	}

	public boolean getBooleanSafe(String key, boolean defaultValue) {
		try {
			return getBoolean(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public int getIntSafe(String key, int defaultValue) {
		try {
			return getInt(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public long getLongSafe(String key, long defaultValue) {
		try {
			return getLong(key, defaultValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A null value removes the key.
	 */
	public void setString(String key, Object value) {
		setProperty(key, value != null ? value.toString() : null);
	}

	public void setBoolean(String key, Boolean value) {
		setProperty(key, value);
	}

	public void removeProperty(String key) {
		clearProperty(key);
	}

	public void setPropertyAndSave(String key, Object value) {
		setProperty(key, value);
		save();
	}

	public void setStringAndSave(String key, String value) {
		setString(key, value);
		save();
	}

	public void setBoolAndSave(String key, boolean value) {
		setPropertyAndSave(key, value);
	}
}
