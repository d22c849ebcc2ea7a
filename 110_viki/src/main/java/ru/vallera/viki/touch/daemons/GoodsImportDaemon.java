/*
 * Reacts to a USB storage insert by collecting the files named goods*.xlsx in the drive's top
 * directory and passing that set to EventManager.
 */
package ru.vallera.viki.touch.daemons;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.core.EventManager;
import ru.vallera.viki.core.daemons.Daemon;
import ru.vallera.viki.core.events.USBStorageEventListener;
import ru.cynelin.utils.concurrent.ThreadUtils;

public class GoodsImportDaemon implements Daemon, USBStorageEventListener {

    private static final Logger log = LoggerFactory.getLogger(GoodsImportDaemon.class);

    private static final String XLSX = "goods*.xlsx";

    @Override
    public void eventInsert(Path root) {
        try {
            // On Windows there is a 100 ms pause before the new root is listed.
            if (SystemUtils.IS_OS_WINDOWS) ThreadUtils.sleep(100);
            // The glob covers only the root directory itself, not subfolders, and an empty set is
            // still passed on.
            try (DirectoryStream<Path> s = Files.newDirectoryStream(root, XLSX)) {
                Set<Path> files = StreamSupport
                        .stream(s.spliterator(), false)
                        .collect(Collectors.toSet());
                EventManager.eventGoodsImportUSBExists(files);
            }
        } catch (Exception e) {
            // Any failure, an unreadable root included, is logged with an empty message and the
            // event is dropped.
            log.error("", e);
        }
    }
}
