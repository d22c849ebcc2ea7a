package ru.cynelin.start.server.integration.domain;

/**
 * The long (crypto) key issued for an activation key.
 */
public class ActivateKeyResponse {
	private String key;

	public String getKey() {
		return key;
	}
}
