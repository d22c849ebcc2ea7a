package ru.vallera.pos.fiscalprinter;

/**
 * Marking notifications kept in the fiscal storage for the marking system (FFD 1.2); all zero when
 * the device keeps none.
 */
public class NotificationsStatus {

	private final long state;
	private final long totalNotificationsCount;
	private final long firstNotificationNumber;
	private final long memoryUsage;

	public NotificationsStatus() {
		this(0, 0, 0, 0);
	}

	public NotificationsStatus(long state, long totalNotificationsCount, long firstNotificationNumber, long memoryUsage) {
		this.state = state;
		this.totalNotificationsCount = totalNotificationsCount;
		this.firstNotificationNumber = firstNotificationNumber;
		this.memoryUsage = memoryUsage;
	}

	public long getTotalNotificationsCount() {
		return totalNotificationsCount;
	}

	@Override
	public String toString() {
		return "NotificationsStatus{state=" + state + ", total=" + totalNotificationsCount + ", first=" + firstNotificationNumber
			+ ", memoryUsage=" + memoryUsage + "}";
	}
}
