package ru.vallera.pos.check;

/**
 * State of a check. Stored by ordinal (Registered is 0), so the order of the constants must stay.
 */
public enum CheckStatus {
	Registered, Cancelled, Deferred, Deleted;

	public boolean isRegistered() {
		return this == Registered;
	}

	public boolean isDeferred() {
		return this == Deferred;
	}

	public boolean isDeleted() {
		return this == Deleted;
	}
}
