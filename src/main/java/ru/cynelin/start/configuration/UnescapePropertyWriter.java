package ru.cynelin.start.configuration;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang3.StringUtils;

/**
 * Writes values as they are, so non-latin text stays readable; only backslashes, line breaks and
 * list delimiters inside a value are escaped, so the file reads back to the same values.
 */
public class UnescapePropertyWriter extends PropertiesConfiguration.PropertiesWriter {
	private final char delimiter;

	public UnescapePropertyWriter(Writer out, char delimiter) {
		super(out, delimiter);
		this.delimiter = delimiter;
	}

	@Override
	public void writeProperty(String key, Object value, boolean forceSingleLine) throws IOException {
		if (value instanceof List && !forceSingleLine) {
			for (Object v : (List<?>) value) {
				writeProperty(key, v, true);
			}
			return;
		}
		String text;
		if (value instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Object v : (List<?>) value) {
				sb.append(sb.length() > 0 ? String.valueOf(delimiter) : "").append(escape(v));
			}
			text = sb.toString();
		} else {
			text = escape(value);
		}
		write(StringUtils.replaceEach(key, new String[] {" ", "=", ":"}, new String[] {"\\ ", "\\=", "\\:"}));
		write(fetchSeparator(key, value));
		write(text);
		writeln(null);
	}

	private String escape(Object value) {
		String s = StringUtils.replaceEach(String.valueOf(value), new String[] {"\\", "\n", "\r"}, new String[] {"\\\\", "\\n", "\\r"});
		return delimiter != 0 ? s.replace(String.valueOf(delimiter), "\\" + delimiter) : s;
	}
}
