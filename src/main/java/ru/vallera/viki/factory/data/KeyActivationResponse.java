package ru.vallera.viki.factory.data;

/**
 * The activation key the factory server issued.
 */
public class KeyActivationResponse {
	private String key;

	public String getKey() {
		return key;
	}
}
