/*
 * Mutable holder for the marking check counters, the memory fill level and the notification count
 * read from a device. Each setter returns this, so the fields can be filled in one chain, and
 * counters that are never set stay zero.
 */
package ru.vallera.pos.fiscalprinter;

/**
 * State of the marking code checks (OISM) kept by the device.
 */
public class OISMStatus {

	private int savedResultsCount;
	private int includedMarkCodesCount;
	/**
	 * Starts at the lowest fill level, so a status whose level was never set reports under half
	 * full instead of null.
	 */
	private OISMMemoryStatus memoryStatus = OISMMemoryStatus.LESS_THEN_50;
	private int notificationsCount;
	private int memoryUsagePercent;

	public int getSavedResultsCount() {
		return savedResultsCount;
	}

	public OISMStatus setSavedResultsCount(int savedResultsCount) {
		this.savedResultsCount = savedResultsCount;
		return this;
	}

	public int getIncludedMarkCodesCount() {
		return includedMarkCodesCount;
	}

	public OISMStatus setIncludedMarkCodesCount(int includedMarkCodesCount) {
		this.includedMarkCodesCount = includedMarkCodesCount;
		return this;
	}

	public OISMMemoryStatus getMemoryStatus() {
		return memoryStatus;
	}

	public OISMStatus setMemoryStatus(OISMMemoryStatus memoryStatus) {
		this.memoryStatus = memoryStatus;
		return this;
	}

	public int getNotificationsCount() {
		return notificationsCount;
	}

	public OISMStatus setNotificationsCount(int notificationsCount) {
		this.notificationsCount = notificationsCount;
		return this;
	}

	public int getMemoryUsagePercent() {
		return memoryUsagePercent;
	}

	public OISMStatus setMemoryUsagePercent(int memoryUsagePercent) {
		this.memoryUsagePercent = memoryUsagePercent;
		return this;
	}
}
