package ru.cynelin.start.updater;

/**
 * Stage of an update, kept in the update status file between the program and the updater.
 */
public enum UpdateStatus {
	/**
	 * Normal work, no update in progress.
	 */
	IN_WORK,
	/**
	 * Patches are downloaded and wait to be unpacked.
	 */
	UNZIP_FILES,
	/**
	 * First (test) start after an update.
	 */
	TEST_START,
	/**
	 * The update failed and the previous version was restored.
	 */
	UPGRADE_ERROR_WITH_DOWNGRADE
}
