/*
 * Reports whether UTM installation packages are present in the exchange catalog or on USB storage.
 * A watcher on the exchange catalog, together with USB insert and remove events, refreshes two
 * per-source flags. These combine into one updateExists state, and an exists or not-exists event
 * is raised only when that state changes. getUtmDistribs lists the packages, preferring the USB
 * storage root.
 */
package ru.vallera.viki.touch.daemons;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.core.DaemonManager;
import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.vallera.viki.core.utils.FileSystemWatcher;

public class UTMInstallDaemon implements Daemon, USBStorageEventListener {
	private static final Logger log = LoggerFactory.getLogger(UTMInstallDaemon.class);

	private final Path exchange = StartConstants.EXCHANGE_CATALOG;

	/**
	 * Group 1 takes three number parts, group 3 an optional dash-prefixed number, and group 4 the
	 * rest before start. For example, utm_4.2.0-2403.start gives 4.2.0 and 2403.
	 */
	public static final Pattern DEBUG_UTM_PATTERN = Pattern.compile("utm_(\\d+.\\d+.\\d+)(\\-(\\d+))?(.*).start");
	public static final String VERSION_PRODUCTION = "4.2.0-2403";
	public static final String VERSION_PRODUCTION_DEPRECATED = "3.0.8";
	public static final String VERSION_TEST_DEPRECATED = "1.1.18";

	/**
	 * Matches names from utm_ to .start regardless of case.
	 */
	private static final IOFileFilter UTM_FILE_FILTER = new RegexFileFilter("utm_.+?\\.start", IOCase.INSENSITIVE);

	private boolean usbUpdateExists;
	private boolean exchangeUpdateExists;
	/**
	 * The combined state that the fire methods compare against, so repeated findings do not raise
	 * duplicate events.
	 */
	private boolean updateExists;
	private USBStorageDaemon usbStorage;

	@Override
	public void start() {
		FileSystemWatcher watcher = new FileSystemWatcher(exchange, null);
		watcher.setOnCreate(p -> createFileInExchange());
		watcher.setOnDelete(p -> deleteFileInExchange());
		watcher.start();
		// The USB daemon is looked up only here. If it is not registered, eventRemove treats
		// storage as absent.
		usbStorage = DaemonManager.getDaemon(USBStorageDaemon.class).orElse(null);
		createFileInExchange();
	}

	private void deleteFileInExchange() {
		exchangeUpdateExists = checkForUpdatesIn(exchange);
		updateStatus();
	}

	/**
	 * Only a positive finding raises an event here; a source losing its packages is handled on
	 * delete.
	 */
	private void createFileInExchange() {
		if (exchangeUpdateExists = checkForUpdatesIn(exchange)) {
			fireUpdateExists();
		}
		log.info("Found file in exchange. Update exists in exchange: {}", exchangeUpdateExists);
	}

	@Override
	public void eventInsert(Path root) {
		if (usbUpdateExists = checkForUpdatesIn(root)) {
			fireUpdateExists();
			log.info("Event usb insert. Update exists in usb storage: {}", usbUpdateExists);
		}
	}

	@Override
	public void eventRemove() {
		if (usbStorage == null || !usbStorage.isUsbStorageExists()) {
			fireUpdateNotExists();
			usbUpdateExists = false;
			updateStatus();
		}
	}

	private void fireUpdateNotExists() {
		if (updateExists) {
			log.info("Update not exists");
			updateExists = false;
			EventManager.eventUTMUpdateNotExists();
		}
	}

	private void fireUpdateExists() {
		if (!updateExists) {
			log.info("Update exists");
			updateExists = true;
			EventManager.eventUTMUpdateExists();
		}
	}

	private boolean checkForUpdatesIn(Path root) {
		return !getUtmDistribs(root).isEmpty();
	}

	/**
	 * Uses the USB root when the USB daemon exists and storage is mounted, and otherwise uses the
	 * exchange catalog.
	 */
	public List<Path> getUtmDistribs() {
		return getUtmDistribs(DaemonManager.getDaemon(USBStorageDaemon.class)
				.filter(USBStorageDaemon::isUsbStorageExists).map(USBStorageDaemon::getUSBStorageRoot)
				.orElse(exchange));
	}

	public List<Path> getUtmDistribs(Path root) {
		File file = root.toFile();
		if (file.isDirectory()) {
			// The null directory filter keeps the listing to the root itself, without descending
			// into subdirectories.
			return FileUtils.listFiles(file, UTM_FILE_FILTER, null).stream().map(File::toPath).collect(Collectors.toList());
		}
		return Collections.emptyList();
	}

	/**
	 * Reports no update only when both sources are empty.
	 */
	private void updateStatus() {
		if (!usbUpdateExists && !exchangeUpdateExists) {
			fireUpdateNotExists();
		}
	}

}
