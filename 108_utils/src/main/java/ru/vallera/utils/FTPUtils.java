/*
 * Uploads the files of one local folder to an FTP server, recreating the destination path there
 * first. getPaths turns the destination into its chain of ancestors, outermost first, and
 * copyFilesToFtp enters them one by one, creating each missing directory relative to the previous
 * one. It then stores every matching file in the innermost directory. I/O errors are logged rather
 * than thrown, and the finally block still logs out and disconnects.
 */
package ru.vallera.utils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPUtils {
    private static final Logger log = LoggerFactory.getLogger(FTPUtils.class);

    public static void main(String... args) {
        System.out.println(FTPUtils.getPaths(Paths.get("logs/111/222/333")));
    }

    /**
     * Inserting each parent at index 0 yields outermost-first order, e.g. "logs/111/222/333" gives
     * [logs, logs/111, logs/111/222, logs/111/222/333].
     */
    @NotNull
    private static List<Path> getPaths(Path destFolder) {
        List<Path> list = new ArrayList<>();
        Path p = destFolder;
        do {
            list.add(0, p);
        } while ((p = p.getParent()) != null);
        return list;
    }

    public static void copyFilesToFtp(Path sourceFolder, String fileMask, String hostName, String username, String password, Path destFolder) {

        final FTPClient ftp = new FTPClient();
        try {
            ftp.connect(hostName);
            log.debug(String.join("\n", ftp.getReplyStrings()));
            ftp.login(username, password);
            log.debug(String.join("\n", ftp.getReplyStrings()));
            ftp.enterLocalPassiveMode();

            // Only the last segment of each entry is used, so the walk depends on the previous
            // changeWorkingDirectory; reordering the list would nest directories wrongly.
            for (Path p : getPaths(destFolder)) {
                String directory = p.getFileName().toString();
                // listDirectories lists the current working directory, so a directory is made only
                // when no sibling of that name already exists there.
                if (Arrays.stream(ftp.listDirectories()).noneMatch(d -> d.getName().equals(directory))) {
                    ftp.makeDirectory(directory);
                    log.debug(String.join("\n", ftp.getReplyStrings()));
                }

                log.debug("Change working directory to {}", directory);
                ftp.changeWorkingDirectory(directory);
                log.debug(String.join("\n", ftp.getReplyStrings()));
            }

            final FilesUtils.SizeFormat sizeFmt = FilesUtils.SizeFormat.MEGABYTES;
            // Atomic holders let the anonymous visitor update counters, since it can only capture
            // effectively final locals.
            final AtomicInteger count = new AtomicInteger();
            final AtomicReference<BigDecimal> totalSize = new AtomicReference<>(BigDecimal.ZERO);

            // A max depth of 1 visits only entries directly inside sourceFolder; subfolders are
            // not descended into.
            Files.walkFileTree(sourceFolder, Collections.singleton(FileVisitOption.FOLLOW_LINKS),1,
                    new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {

                    // A null mask falls back to "*.*", which wildcardMatch applies literally, so
                    // names without a dot are skipped.
                    if (FilenameUtils.wildcardMatch(file.getFileName().toString(), Optional.ofNullable(fileMask).orElse("*.*"))) {
                        try (InputStream is = Files.newInputStream(file)) {

                            final BigDecimal fileSize = FilesUtils.getFileSize(file, sizeFmt);
                            log.debug("Transferring {} ({} {})", file.getFileName(), fileSize, sizeFmt.getMeasure());

                            // Each file is stored under its bare name in the innermost directory
                            // entered above.
                            ftp.storeFile(file.getFileName().toString(), is);
                            log.debug(String.join("\n", ftp.getReplyStrings()));

                            count.incrementAndGet();
                            totalSize.accumulateAndGet(fileSize, BigDecimal::add);
                        }
                    }

                    return FileVisitResult.CONTINUE;
                }
            });

            log.debug("{} files transferred ({} {})", count.get(), totalSize.get(), sizeFmt.getMeasure());
        } catch(IOException e) {
            // The failure is only logged, so the caller cannot tell whether any file was
            // transferred.
            log.warn ("Can't transfer files to FTP. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
        } finally {
            try {
                // Logout runs even after a failed connect; any IOException it raises is caught
                // below.
                ftp.logout();
                log.debug(String.join("\n", ftp.getReplyStrings()));
                if (ftp.isConnected())
                    ftp.disconnect();
            } catch (IOException e) {
                log.warn("Can't disconnect when transfer files to FTP. {}.message is {}", e.getClass().getSimpleName(), e.getMessage());
            }
        }
    }
}
