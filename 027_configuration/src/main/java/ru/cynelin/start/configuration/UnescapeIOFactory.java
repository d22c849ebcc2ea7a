package ru.cynelin.start.configuration;

import java.io.Writer;

import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * Фабрика позволяет сохранять русские строки без преобразования в кодировке latin-1
 */
public class UnescapeIOFactory extends PropertiesConfiguration.DefaultIOFactory {
	/**
	 * Overriden in order to use non escaping PropertyWriter
	 */
	@Override
	public PropertiesConfiguration.PropertiesWriter createPropertiesWriter(Writer out, char delimiter) {
		// Passes the delimiter through unchanged, so only the writer class differs from the
		// default factory.
		return new UnescapePropertyWriter(out, delimiter);
	}
}
