/*
 * Records which schemas one initialization run created: a true flag means the schema was absent
 * and was created by that run; false means it already existed.
 */
package ru.cynelin.start.services.db.init;

/**
 * Which schemas an initialization has just created.
 */
public class InitializationResult {
	private final boolean dataInitialized;
	private final boolean codeInitialized;

	public InitializationResult(boolean dataInitialized, boolean codeInitialized) {
		this.dataInitialized = dataInitialized;
		this.codeInitialized = codeInitialized;
	}

	public boolean isDataInitialized() {
		return dataInitialized;
	}

	public boolean isCodeInitialized() {
		return codeInitialized;
	}
}
