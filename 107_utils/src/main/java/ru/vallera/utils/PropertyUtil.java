package ru.vallera.utils;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

public class PropertyUtil {
	/**
	 * @param propertyLines строки с парами свойств в формате "key=value"
	 * @return объект Properties с загруженными свойствами.
	 */
	public static Properties parseProperties(String... propertyLines) {
		return parseProperties(Arrays.asList(propertyLines));
	}

	private static Properties parseProperties(List<String> propertyLines) {
		Properties properties = new Properties();
		// Properties.load applies its own rules, such as # and ! comment lines, backslash escapes
		// and ':' as a separator.
		try (Reader reader = new StringReader(String.join("\n", propertyLines))) {
			properties.load(reader);
		} catch (IOException e) {
			// не может быть, т.к. это in-memory
		}
		return properties;
	}

	/**
	 * Парсинг property в формате
	 * key=value,key2=value2,key3=value3
	 * или
	 * &lt;#если указан propertySeparator#&gt;key=value&lt;#propertySeparator#&gt;key2=value2&lt;#propertySeparator#&gt;key3=value3
	 *
	 * @param propertiesString - property
	 * @param propertySeparator - разделитель, по умолчанию - запятая
	 * @return - объект Properties с загруженными свойствами
	 */
	public static Properties parseProperties(String propertiesString, String propertySeparator) {
		Properties properties = new Properties();
		if (propertiesString == null) {
			return properties;
		}

		// Only the whole string is trimmed here.
		String propertyLines = propertiesString.trim();

		// The separator is a regular expression, so "|" or "." must be escaped, and null or empty
		// means a comma. A value can never contain the separator.
		propertyLines = propertyLines.replaceAll(StringUtils.defaultIfEmpty(propertySeparator, ","), "\n");

		return parseProperties(propertyLines);
	}

}
