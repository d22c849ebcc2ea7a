/*
 * Reports removable drives to callbacks on Windows. startDetecting first runs a one-off wmic query
 * that hands each current removable drive to onCreate. It then registers a 3-second timer that
 * compares File.listRoots() with the snapshot kept in the static oldListRoot, calling onCreate for
 * roots that appeared or onDelete for roots that vanished. The snapshot is replaced only when the
 * number of roots changes.
 */
package ru.vallera.viki.core.utils;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.TimeManager;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.commandline.CommandLineException;

public enum WindowsUSBFlashDetector {
    INSTANCE;

    private static final Logger log = LoggerFactory.getLogger(WindowsUSBFlashDetector.class);
    private static final String WIN_DETECT_FLASH_CMD = "wmic logicaldisk where \"drivetype=2\" get caption,size /FORMAT:CSV";
    /**
     * Matches one CSV row of node, caption and size; e.g. "PC,E:,16000000" yields group 2 "E:". A
     * row with an empty size, such as a drive with no medium, fails \d+ and is skipped.
     */
    private static final Pattern WIN_DETECT_FLASH_PATTERN = Pattern.compile("(\\S+),([a-z|A-Z]:),(\\d+)");
    private static File[] oldListRoot = File.listRoots();

    private void getWindowsFlashDrives(Consumer<Path> onCreate) {
        // The query runs only once a CommandLine bean is available, so onCreate may fire after
        // startDetecting has returned.
        VikiBundleManager.getBeanWhenAvailable(CommandLine.class, cmd -> {
            try {
                // Each matching row becomes a root path by appending a backslash, turning "E:"
                // into "E:\".
                cmd.execCommand(WIN_DETECT_FLASH_CMD, 1000L).stream()
                        .map(WIN_DETECT_FLASH_PATTERN::matcher)
                        .filter(Matcher::matches)
                        .map(matcher -> Paths.get(matcher.group(2) + "\\"))
                        .forEach(onCreate);
            } catch (CommandLineException e) {
                log.warn("Can't execute {}. Error: \"{}\"", WIN_DETECT_FLASH_CMD, e.getMessage());
            }
        });
    }

    public void startDetecting(Consumer<Path> onCreate, Consumer<Path> onDelete) {
        getWindowsFlashDrives(onCreate);
        TimeManager.getBaseManager()
                .addTimeWorker(
                        Duration.ofSeconds(3),
                        WindowsUSBFlashDetector.class,
                        () -> {
                            File[] roots = File.listRoots();
                            // Only a change in the root count is treated as an event: the growing
                            // branch reports additions and the shrinking branch reports removals.
                            if (roots.length > oldListRoot.length) {
                                for (File f : roots) {
                                    if (Arrays.binarySearch(oldListRoot, f) < 0) {
                                        onCreate.accept(f.toPath());
                                    }
                                }
                                oldListRoot = roots;
                            } else if (roots.length < oldListRoot.length) {
                                for (File f : oldListRoot) {
                                    if (Arrays.binarySearch(roots, f) < 0) {
                                        onDelete.accept(f.toPath());
                                    }
                                }
                                oldListRoot = roots;
                            }
                        });
    }
}
