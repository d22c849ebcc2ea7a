package ru.cynelin.header.status;

/**
 * A message shown in the status line of the header. The text is a format template for the
 * parameters given when the status is shown.
 */
public interface StatusItem {
	String getText();

	/**
	 * How long a temporary status stays shown, in milliseconds.
	 */
	long getStatusLife();

	boolean isAlert();

	default boolean isInfo() {
		return !isAlert();
	}

	/**
	 * Order of the statuses shown at once: the greatest is shown.
	 */
	int compareTo(StatusItem o);

	/**
	 * The text for toString, empty when it is only the parameter placeholder.
	 */
	default String toStringMessage() {
		return "%s".equals(getText()) ? "" : "(" + getText() + ")";
	}
}
