/*
 * Imports tile catalogs from newly created "tiles*.json" files once their contents can be read as
 * JSON, so a file that is still being written is not imported. A CountDownLatch serializes the
 * wait: each call first waits up to one minute for the latch left by the previous call, then
 * installs a new latch that is released after its own first parse attempt. A matching file that
 * never becomes readable, or any failure while waiting, is skipped without an import.
 */
package ru.vallera.start.filetracker.managers;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FilenameUtils;

import ru.vallera.pos.catalog.VikiCatalogService;
import ru.vallera.start.filetracker.listeneres.CreatedFileListener;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class TilesExchangeFileManager implements CreatedFileListener {

    public static final String TILES_FILE = "tiles*.json";

    private final ObjectMapper mapper;
    private final VikiCatalogService vikiCatalogService;
    /**
     * Starts at zero so that the first call passes the await immediately.
     */
    private CountDownLatch waiter = new CountDownLatch(0);

    public TilesExchangeFileManager(VikiCatalogService vikiCatalogService) {
        mapper = new ObjectMapper();
        this.vikiCatalogService = vikiCatalogService;
    }

    @Override
    public void fileCreated(Path file) {
        if(waitFileReady(file)) {
            vikiCatalogService.importTiles(file, true);
        }
    }

    private boolean waitFileReady(Path file) {
        if(!isTilesFile(file)) return false;
        try {
            if(!waiter.await(1, TimeUnit.MINUTES)) {
                return false;
            }
            waiter = new CountDownLatch(1);
            // Polls the parse check using the 100 ms and one-minute durations given; any exception
            // thrown from this wait is caught below and makes the method return false.
            ThreadUtils.waitWhileAndThrow(() -> {
                try {
                    // Parses into a generic Object only to prove the file is complete, well-formed
                    // JSON; the result is discarded, and an IOException, for example from a
                    // truncated or locked file, means the check should be tried again.
                    mapper.readValue(file.toFile(), Object.class);
                    return true;
                } catch (IOException ignored) {
                    return false;
                } finally {
                    // Runs after every attempt, so the latch, which has a count of 1, reaches zero
                    // after the first attempt, and later countDown calls have no effect.
                    waiter.countDown();
                }
            }, Duration.ofMillis(100), Duration.ofMinutes(1));
            return true;
        } catch (Exception ignore) {
            return false;
        }
    }

    public boolean isTilesFile(Path path) {
        return FilenameUtils.wildcardMatch(path.getFileName().toString(), TILES_FILE);
    }
}
