package ru.cynelin.scanner;

import java.util.Arrays;

import ru.cynelin.header.status.StatusItem;

/**
 * A state of the barcode scanner search, shown in the status line. A new state replaces the
 * statuses of the others; none (null) only clears them.
 */
public enum ScannerSearchStatus {
	;

	private final StatusItem statusItem;
	private final String statusMessage;
	private final boolean temporary;

	ScannerSearchStatus(StatusItem statusItem, String statusMessage, boolean temporary) {
		this.statusItem = statusItem;
		this.statusMessage = statusMessage;
		this.temporary = temporary;
	}

	public StatusItem getStatusItem() {
		return statusItem;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public boolean isTemporary() {
		return temporary;
	}

	/**
	 * The status items of every other state: those the given one supersedes.
	 */
	public static StatusItem[] toRemove(ScannerSearchStatus status) {
		return Arrays.stream(values()).filter(s -> s != status).map(ScannerSearchStatus::getStatusItem).distinct().toArray(StatusItem[]::new);
	}
}
