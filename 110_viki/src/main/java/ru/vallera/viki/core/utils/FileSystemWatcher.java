/*
 * Reports files created in or deleted from a directory to two callbacks, optionally filtered by
 * file name. With a null root, detection is handed to WindowsUSBFlashDetector, which receives the
 * callbacks' current values at once, so setOnCreate and setOnDelete should be called before
 * start(). Otherwise the directory is created if absent, registered with a WatchService, and a
 * loop on CoreExecutor takes each ready key, filters its events and hands full paths to onCreate
 * or onDelete asynchronously.
 */
package ru.vallera.viki.core.utils;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.base.ScenarioException;
import ru.vallera.viki.executors.CoreExecutor;

public class FileSystemWatcher {
    private static final Logger log = LoggerFactory.getLogger(FileSystemWatcher.class);
    /**
     * Only creation and deletion are registered, so changes to existing files are not reported.
     */
    private static final WatchEvent.Kind<?>[] events = {StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_DELETE};
    private final Path root;
    /**
     * May be null, in which case every file name passes.
     */
    private final Predicate<String> fileChecker;
    private Consumer<Path> onCreate;
    private Consumer<Path> onDelete;

    public FileSystemWatcher(Path root, Predicate<String> fileChecker) {
        this.root = root;
        this.fileChecker = fileChecker;
    }

    public void setOnCreate(Consumer<Path> onCreate) {
        this.onCreate = onCreate;
    }

    public void setOnDelete(Consumer<Path> onDelete) {
        this.onDelete = onDelete;
    }

    public void start() {
        try {
            if (root == null) {
                WindowsUSBFlashDetector.INSTANCE.startDetecting(onCreate, onDelete);
            } else {
                WatchService watchService = FileSystems.getDefault().newWatchService();

                // Registering needs an existing directory, so it is created first, together with
                // any missing parents.
                if (Files.notExists(root)) Files.createDirectories(root);
                root.register(watchService, events);
                startWatch(watchService);
            }
        } catch (IOException e) {
            // Failures creating the watch service or directory, or registering it, surface as
            // ScenarioException.
            throw ScenarioException.wrap(e);
        }
    }

    private void startWatch(WatchService watchService) {
        CoreExecutor.runAsync(() -> {
            log.info("Start watch file system events in {}", root.toAbsolutePath().toString());
            WatchKey key;
            // The loop ends when its thread is interrupted, whether between keys or while blocked
            // in take().
            while (!Thread.interrupted()) {
                try {
                    key = watchService.take();
                } catch (InterruptedException e) {
                    return;
                }

                for (WatchEvent<?> watchEvent : key.pollEvents()) {
                    // OVERFLOW events carry no file context, so they are skipped.
                    if (watchEvent.kind() == StandardWatchEventKinds.OVERFLOW) continue;
                    // The context is relative to root and is resolved against root's absolute path
                    // below, e.g. root "data" and file "a.txt" give the absolute data directory
                    // plus "a.txt".
                    Path file = ((Path) watchEvent.context());

                    if (fileChecker != null && !fileChecker.test(file.getFileName().toString())) continue;
                    if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_CREATE)
                        CoreExecutor.acceptAsync(onCreate, Paths.get(root.toAbsolutePath().toString(), file.toString()),
                                getClass());
                    else if (watchEvent.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                        CoreExecutor.acceptAsync(onDelete, Paths.get(root.toAbsolutePath().toString(), file.toString()),
                                getClass());
                    }
                }
                // Resetting re-arms the key; without it no further events for this directory would
                // be queued.
                key.reset();
            }
        }, getClass().getSimpleName());
    }
}
