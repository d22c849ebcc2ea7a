/*
 * Tracks mounted USB storage directories and copies or moves files onto the most recently mounted
 * one. start picks a watched root directory and announces any storage already present. A file
 * system watcher then adds and removes directories whose names match the usb-sd pattern, updating
 * the header indicator and raising insert and remove events. All lookups share the
 * insertion-ordered set of mounted roots.
 */
package ru.vallera.viki.touch.daemons;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.utils.StartFileUtils;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.core.scenarios.reports.ReportType;
import ru.vallera.viki.core.utils.FileSystemWatcher;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.common.StatusManager;
import ru.vallera.viki.lang.VikiLang;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.concurrent.ThreadUtils;

@SuppressWarnings("UnusedReturnValue")
public class USBStorageDaemon implements Daemon {
	private static final Logger log = LoggerFactory.getLogger(USBStorageDaemon.class);

	/**
	 * The directory under which storage mounts appear; it stays null when the platform has no
	 * known mount location.
	 */
	@Nullable
	private Path STORAGE_ROOT;
	/**
	 * Insertion order is kept, so the last element is always the most recently inserted storage.
	 */
	private final Set<Path> storageRoot = new LinkedHashSet<>();

	private static final String usbStoragePattern = "usb-sd.*";
	private final Predicate<String> patternFileChecker = fileName -> Pattern.matches(usbStoragePattern, fileName);

	private static final IOFileFilter USB_STORAGE_FILE_FILTER = new RegexFileFilter(usbStoragePattern, IOCase.INSENSITIVE);
	@UI
	private DialogManager dialogManager;

	@Override
	public void start() {
		if (!DeviceInfo.getInfo().isUsbSupported()) {
			return;
		}
		// Development or test mode watches a relative usb_storage directory, Linux watches /media,
		// and any other platform gets no root.
		STORAGE_ROOT = (DebugUtils.isDevelopMode() || SettingsManager.getSettings(TestSettings.class).isTestMode())
				? Paths.get("usb_storage") : (DeviceInfo.getInfo().isLinux() ? Paths.get("/media") : null);
		checkUSBOnStart();

		FileSystemWatcher watcher = new FileSystemWatcher(STORAGE_ROOT, patternFileChecker);
		watcher.setOnCreate(this::fireInsert);
		watcher.setOnDelete(this::fireRemove);
		watcher.start();
	}

	public boolean isUsbStorageExists() {
		return !storageRoot.isEmpty();
	}

	/**
	 * Skips all but the last element. With three roots it skips two and returns the third; with an
	 * empty set it skips nothing, finds nothing and returns null.
	 */
	public Path getUSBStorageRoot() {
		return storageRoot.stream().skip(Math.max(storageRoot.size() - 1, 0)).findFirst().orElse(null);
	}

	private void checkUSBOnStart() {
		if (STORAGE_ROOT == null) {
			return;
		}
		File storageRoot = STORAGE_ROOT.toFile();
		if (!storageRoot.isDirectory()) {
			return;
		}

		// listFilesAndDirs also returns the starting directory, so the root is excluded by path.
		// Only the first matching directory is announced.
		FileUtils.listFilesAndDirs(storageRoot, USB_STORAGE_FILE_FILTER, USB_STORAGE_FILE_FILTER)
				.stream()
				.filter(file -> file.exists() && file.isDirectory() && !StringUtils.equals(file.getPath(), STORAGE_ROOT.toString()))
				.findFirst()
				.ifPresent(file -> fireInsert(file.toPath()));
	}

	/**
	 * The indicator is hidden only once no storage is left. If another storage remains, it is
	 * re-announced as inserted so that listeners switch to it.
	 */
	private void fireRemove(Path path) {
		log.info("USB storage removed. Root: {}", path);
		storageRoot.remove(path);

		if (storageRoot.isEmpty()) {
			StatusManager.USB.hide();
			log.info("USB storage is absent");
		}

		EventManager.eventUSBStorageRemoved();

		if (!storageRoot.isEmpty()) {
			Path existsPath = getUSBStorageRoot();
			log.info("USB storage still present. Root: {}", existsPath);
			EventManager.eventUSBStorageInserted(existsPath);
		}
	}

	private void fireInsert(Path path) {
		// Ignores paths that are already gone or are not directories, such as a matching file.
		if (!Files.exists(path) || !Files.isDirectory(path)) {
			return;
		}

		log.info("USB storage inserted. Root: {}", path);
		storageRoot.add(path);
		StatusManager.USB.show();

		ThreadUtils.sleep(Duration.ofMillis(500)); //Пауза перед уведомлением о подключении
		EventManager.eventUSBStorageInserted(path);
	}

	public Path copyToUsb(Path sourceFile) {
		return transferToUsb(sourceFile, TransferType.COPY);
	}

	public Path moveToUsb(Path sourceFile) {
		return transferToUsb(sourceFile, TransferType.MOVE);
	}

	/**
	 * Each type holds the spinner text and two log patterns, each taking the source and target
	 * paths.
	 */
	private enum TransferType {
		COPY(VikiLang.getString("Common.Spinners.Copying"), "Copying {} to USB storage as {}", "Unable to copy {} to USB storage as {}"),
		MOVE(VikiLang.getString("Common.Spinners.Moving"), "Moving {} to USB storage as {}", "Unable to move {} to USB storage as {}");

		private String description;
		private String executeLog;
		private String exceptionLog;

		TransferType(String description, String executeLog, String exceptionLog) {
			this.description = description;
			this.executeLog = executeLog;
			this.exceptionLog = exceptionLog;
		}
	}

	/**
	 * Returns null when no storage is present or the transfer fails; on failure the spinner is
	 * hidden. The target is placed in the most recent storage root and keeps the source file name,
	 * with an existing file replaced.
	 */
	private Path transferToUsb(Path sourceFile, TransferType type) {
		if (isUsbStorageExists()) {
			dialogManager.showSpinner(type.description);

			Path targetFile = StartFileUtils.generateNewNameIfExists(getUSBStorageRoot(), sourceFile.getFileName().toString());

			try {
				log.info(type.executeLog, sourceFile, targetFile);
				if (type == TransferType.MOVE) {
					Files.move(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
				} else {
					Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
				}
				return targetFile;
			} catch (Exception e) {
				log.error(type.exceptionLog, sourceFile, targetFile, e);
				dialogManager.hideSpinner();
			}
		}
		return null;
	}

	/**
	 * Prefers the USB root when one is mounted and falls back to the report type's own save path.
	 */
	public Path getRootForReport(ReportType reportType) {
		return isUsbStorageExists() ? getUSBStorageRoot() : reportType.getPathToSave();
	}

}
