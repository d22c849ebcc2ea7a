/*
 * Runs one watcher over a single directory and sends create, delete and modify events to the
 * listeners given at construction. Only event kinds with a non-null listener are registered, and
 * at least one listener is required. run() first hands every existing file that passes the filter
 * to the create listener. It then blocks on a WatchService and passes each filtered event's full
 * path to the matching listener, until it is interrupted, the key becomes invalid or an exception
 * escapes.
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
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.start.filetracker.listeneres.CreatedFileListener;
import ru.vallera.start.filetracker.listeneres.DeletedFileListener;
import ru.vallera.start.filetracker.listeneres.ModifiedFileListener;

/**
 * Поток отслеживания изменений файлов в каталоге (создание/удаление/модификация) через WatchService из java.nio.file.
 */
public class SimpleFileTrackerThread extends Thread {

    private static final Logger log = LoggerFactory.getLogger(SimpleFileTrackerThread.class);

    private final Path trackedCatalog;

    private final CreatedFileListener createdListener;
    private final DeletedFileListener deletedListener;
    private final ModifiedFileListener modifiedListener;
    /**
     * Filled from the non-null listeners in the constructor. Only these kinds are registered with
     * the watch service, so dispatch never reaches a null listener.
     */
    private final Set<WatchEvent.Kind<?>> trackedEvents = new HashSet<>();

    /**
     * Tested on full paths, both in the initial listing and for each event.
     */
    private final Predicate<? super Path> filter;

    public SimpleFileTrackerThread(Path trackedCatalog, CreatedFileListener createdListener, DeletedFileListener deletedListener, ModifiedFileListener modifiedListener) {
        // The default filter accepts every path.
        this(trackedCatalog, path -> true, createdListener, deletedListener, modifiedListener);
    }

    public SimpleFileTrackerThread(Path trackedCatalog, Predicate<? super Path> filter, CreatedFileListener createdListener, DeletedFileListener deletedListener, ModifiedFileListener modifiedListener) {
        // Name and priority apply only when this object is itself started as a thread; when it is
        // submitted to an executor, run() executes on the executor's thread.
        setName("File tracker for " + trackedCatalog + " catalog");
        setPriority(Thread.MIN_PRIORITY);

        this.trackedCatalog = trackedCatalog;

        this.filter = filter;

        this.createdListener = createdListener;
        this.deletedListener = deletedListener;
        this.modifiedListener = modifiedListener;

        if (this.createdListener != null) {
            trackedEvents.add(StandardWatchEventKinds.ENTRY_CREATE);
        }

        if (this.deletedListener != null) {
            trackedEvents.add(StandardWatchEventKinds.ENTRY_DELETE);
        }

        if (this.modifiedListener != null) {
            trackedEvents.add(StandardWatchEventKinds.ENTRY_MODIFY);
        }

        if (trackedEvents.isEmpty()) {
            throw new IllegalArgumentException("Unable to start tracking without listeners");
        }
    }

    @Override
    public void run() {
        try {
            // Files.list is not recursive. Files already present are reported as created, so a
            // listener also sees files that existed before tracking began, and try-with-resources
            // closes the stream.
            try (Stream<Path> files = Files.list(trackedCatalog).filter(filter)) {
                files.forEach(createdListener::fileCreated);
            }
            log.info("Starting file tracker for {} catalog with {} events", trackedCatalog, trackedEvents);
            trackCatalog();
        } catch (Exception e) {
            // Any exception, including one thrown by a listener, ends tracking for good: it is
            // logged here and nothing restarts the tracker.
            log.error("Error on tracking catalog {}", trackedCatalog, e);
        }
    }


    private void trackCatalog() throws IOException {
        WatchService watchService = FileSystems.getDefault().newWatchService();
        // Registration covers the directory itself, not its subdirectories.
        trackedCatalog.register(watchService, trackedEvents.toArray(new WatchEvent.Kind[0]));
        try {
            while (true) {
                WatchKey key;
                try {
                    // take() blocks until a key is signalled. An interrupt ends tracking quietly,
                    // and the finally block closes the service.
                    key = watchService.take();
                } catch (InterruptedException e) {
                    return;
                }

                for (WatchEvent<?> watchEvent : key.pollEvents()) {
                    WatchEvent.Kind<?> kind = watchEvent.kind();

                    // OVERFLOW means events were dropped and carries no file name, so it is
                    // skipped and the lost changes are not replayed.
                    if (kind == StandardWatchEventKinds.OVERFLOW) {
                        continue;
                    }

                    // The event context is a name relative to the watched directory, so it is
                    // joined with the catalog path.
                    Path file = Paths.get(trackedCatalog.toString(), watchEvent.context().toString());

                    if (!filter.test(file)) {
                        continue;
                    }

                    log.trace("tracking catalog {}: {} {}", trackedCatalog, file, kind);

                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        createdListener.fileCreated(file);
                    } else if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        deletedListener.fileDeleted(file);
                    } else if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        modifiedListener.fileModified(file);
                    }
                }

                // reset() re-arms the key for further events. False means the key is no longer
                // valid, for example because the directory was deleted, and tracking stops without
                // an error log.
                boolean valid = key.reset();
                if (!valid) {
                    break;
                }
            }
        } finally {
            watchService.close();
        }
    }
}
