package ru.cynelin.start.updater.utils;

import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Picks the entries a backup leaves out.
 */
@FunctionalInterface
public interface BackupVisitor {

	boolean ignoreForBackup(Path path, BasicFileAttributes attr);

	default void onBackup(Path backupDir) {
	}

	default void onRestore(Path backupDir) {
	}
}
