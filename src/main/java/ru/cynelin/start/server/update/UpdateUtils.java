package ru.cynelin.start.server.update;

/**
 * Helpers for showing updates to the user.
 */
public final class UpdateUtils {
	private static final String[] UNITS = {"Б", "КБ", "МБ", "ГБ"};

	private UpdateUtils() {
	}

	/**
	 * A byte count in the largest unit that keeps it at least 1, with one decimal: 1536 gives "1,5 КБ".
	 */
	public static String getReadableSize(long bytes) {
		double size = bytes;
		int unit = 0;
		while (size >= 1024 && unit < UNITS.length - 1) {
			size /= 1024;
			unit++;
		}
		return unit == 0 ? bytes + " " + UNITS[0] : String.format("%.1f %s", size, UNITS[unit]);
	}
}
