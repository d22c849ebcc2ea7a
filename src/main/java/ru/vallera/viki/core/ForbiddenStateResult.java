package ru.vallera.viki.core;

/**
 * Whether a scenario or a feature may run now, and if not, the text that says why.
 */
public final class ForbiddenStateResult {

	private static final ForbiddenStateResult AVAILABLE = new ForbiddenStateResult(true, null);

	private final boolean available;
	private final String description;

	private ForbiddenStateResult(boolean available, String description) {
		this.available = available;
		this.description = description;
	}

	public static ForbiddenStateResult available() {
		return AVAILABLE;
	}

	public static ForbiddenStateResult notAvailable(String description) {
		return new ForbiddenStateResult(false, description);
	}

	public boolean isAvailable() {
		return available;
	}

	/**
	 * Null when available.
	 */
	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return available ? "available" : "not available: " + description;
	}
}
