package ru.cynelin.start.updater;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the update status file, which holds the name of one UpdateStatus.
 */
public class UpdateStatusHelper {
	private static final Logger log = LoggerFactory.getLogger(UpdateStatusHelper.class);

	private final Path statusFile;

	public UpdateStatusHelper(Path statusFile) {
		this.statusFile = statusFile;
	}

	/**
	 * A missing, unreadable or unknown status counts as IN_WORK.
	 */
	public UpdateStatus getStatus() {
		try {
			if (Files.exists(statusFile)) {
				return UpdateStatus.valueOf(new String(Files.readAllBytes(statusFile), StandardCharsets.UTF_8).trim());
			}
		} catch (Exception e) {
			log.error("Unable to read update status from {}", statusFile, e);
		}
		return UpdateStatus.IN_WORK;
	}

	public void setStatus(UpdateStatus status) {
		try {
			if (statusFile.getParent() != null) {
				Files.createDirectories(statusFile.getParent());
			}
			Files.write(statusFile, Collections.singletonList(status.name()), StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("Unable to write update status {} to {}", status, statusFile, e);
		}
	}

	/**
	 * The downloaded patch files the updater unpacks, one path a line, next to the status file.
	 */
	public void setPatches(List<String> patches) {
		write(statusFile.resolveSibling("update.patches"), patches);
	}

	/**
	 * The update meta the server sent with the patches, next to the status file.
	 */
	public void saveUpdateInfo(String meta) {
		write(statusFile.resolveSibling("update.info"), Collections.singletonList(meta == null ? "" : meta));
	}

	private void write(Path file, List<String> lines) {
		try {
			if (file.getParent() != null) {
				Files.createDirectories(file.getParent());
			}
			Files.write(file, lines, StandardCharsets.UTF_8);
		} catch (Exception e) {
			log.error("Unable to write {}", file, e);
		}
	}
}
