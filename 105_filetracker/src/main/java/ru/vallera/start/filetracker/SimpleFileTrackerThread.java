/*
 * Watches one directory with the JDK WatchService and sends its create, delete and modify events
 * to the matching listeners. The constructor registers only the event kinds whose listener is
 * non-null and rejects the case where all are null. run() first reports every entry already in the
 * directory as created, then blocks on the watch service and dispatches events until the thread is
 * interrupted or an exception ends tracking.
 */
package ru.vallera.start.filetracker;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.start.filetracker.listeneres.CreatedFileListener;
import ru.vallera.start.filetracker.listeneres.DeletedFileListener;
import ru.vallera.start.filetracker.listeneres.ModifiedFileListener;

public class SimpleFileTrackerThread extends Thread {
	private static final Logger log = LoggerFactory.getLogger(SimpleFileTrackerThread.class);
	private Path trackedCatalog;
	private CreatedFileListener createdListener;
	private final DeletedFileListener deletedListener;
	private final ModifiedFileListener modifiedListener;
	/**
	 * Holds the event kinds to register, built from whichever listeners were supplied.
	 */
	private Set<WatchEvent.Kind> trackedEvents = new HashSet<>();

	public SimpleFileTrackerThread(Path trackedCatalog,
								   CreatedFileListener createdListener,
								   DeletedFileListener deletedListener,
								   ModifiedFileListener modifiedListener) {
		setName("File tracker for " + trackedCatalog + " catalog");
		setPriority(MIN_PRIORITY);
		this.trackedCatalog = trackedCatalog;
		this.createdListener = createdListener;
		this.deletedListener = deletedListener;
		this.modifiedListener = modifiedListener;

		if (createdListener != null) {
			trackedEvents.add(StandardWatchEventKinds.ENTRY_CREATE);
		}

		if (deletedListener != null) {
			trackedEvents.add(StandardWatchEventKinds.ENTRY_DELETE);
		}

		if (modifiedListener != null) {
			trackedEvents.add(StandardWatchEventKinds.ENTRY_MODIFY);
		}

		// At least one listener is required, because registering with no event kinds would leave
		// nothing to dispatch.
		if (trackedEvents.isEmpty()) {
			throw new IllegalArgumentException("Unable to start tracking without listeners");
		}
	}

	@Override
	public void run() {
		try {
			// Entries already present before watching starts are reported as created. Files.list
			// covers only the top level of the catalog.
			Files.list(trackedCatalog).forEach(path -> createdListener.fileCreated(path));

			log.info("Starting file tracker for {} catalog with {} events", trackedCatalog, trackedEvents);
			trackCatalog();
		} catch (Exception e) {
			log.error("Error on tracking catalog {}", trackedCatalog, e);
		}

	}

	private void trackCatalog() throws IOException {
		WatchService watchService = FileSystems.getDefault().newWatchService();
		trackedCatalog.register(watchService, trackedEvents.toArray(new WatchEvent.Kind[0]));
		// The loop ends on interrupt, either when this check sees the flag or when take() throws.
		while (!Thread.interrupted()) {
			WatchKey key;
			try {
				key = watchService.take();
			} catch (InterruptedException e) {
				break;
			}
			for (WatchEvent<?> watchEvent : key.pollEvents()) {
				// OVERFLOW means events were dropped; they are skipped and the catalog is not
				// rescanned.
				if (watchEvent.kind() == StandardWatchEventKinds.OVERFLOW) {
					continue;
				}

				// The event context is a name relative to the catalog, so "a.txt" in catalog
				// "exchange" becomes "exchange/a.txt".
				Path file = Paths.get(trackedCatalog.toString(), watchEvent.context().toString());
				log.trace("tracking catalog {}: {} {}", trackedCatalog, file, watchEvent.kind());
				if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
					createdListener.fileCreated(file);
				} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
					deletedListener.fileDeleted(file);
				} else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
					modifiedListener.fileModified(file);
				}
			}
			// The key must be reset to receive further events for this directory.
			key.reset();
		}
	}
}
