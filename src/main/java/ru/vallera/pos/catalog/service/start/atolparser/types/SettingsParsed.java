/*
 * A parsed key-value setting whose validate rejects a null key; the value may stay null.
 */
package ru.vallera.pos.catalog.service.start.atolparser.types;

import ru.vallera.pos.catalog.service.start.CatalogParserException;

/**
 * A setting of the exchange file: key and value.
 */
public class SettingsParsed implements ParsedDataType {

	private String key;
	private String value;

	@Override
	public void validate() {
		// The key is the only required field.
		if (key == null) {
			// The exception is unchecked, so it reaches the parser's caller without a throws
			// clause.
			throw new CatalogParserException("Setting without key");
		}
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
