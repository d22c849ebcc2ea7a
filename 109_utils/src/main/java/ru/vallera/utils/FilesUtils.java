/*
 * Filesystem helpers built on java.nio.file, Commons IO and Spring classpath scanning: deleting,
 * moving and renaming files and folders, checking whether a file is empty, reporting sizes, and
 * installing files from classpath resources into a target folder. Both resource installers skip a
 * write when BytesUtils.calcMD5 gives matching strings for the new bytes and the existing file.
 * deleteDirectory is the only public method that throws, and renameFolder and
 * processFolderFromResource build on it. The other methods catch IOExceptions and log them or
 * return null, false, an empty set or zero. main is a standalone generator that fills a hard-coded
 * log folder with large dated files.
 */
package ru.vallera.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.core.io.support.ResourcePatternResolver;

import ru.cynelin.utils.time.Now;
import ru.cynelin.utils.time.StopTimer;

public class FilesUtils {

    private static final Logger log = LoggerFactory.getLogger(FilesUtils.class);

    // Fills the log folder with 5 MB dated copies of every *.log file for the previous 49 days
    public static void main(String[] args) {

        final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        final Path logs = Paths.get("C:", "Program Files", "VikiDriver", "logs");
        // Depth 1 yields the folder itself and its direct entries only, so nested log files are
        // not duplicated; the isRegularFile filter drops the folder itself.
        try (Stream<Path> stream = Files.walk(logs, 1, FileVisitOption.FOLLOW_LINKS)) {
            stream.filter(Files::isRegularFile)
                    .filter(f -> FilenameUtils.isExtension(f.getFileName().toString(), "log"))
                    .forEach(file -> {
                        System.out.printf("File %s%n", file);
                        // i runs from 1 to 49, so the dates span yesterday back to 49 days ago,
                        // one file per day.
                        for (int i = 1; i < 50; i++) {
                            LocalDate date = Now.localDate().minusDays(i);
                            Path nFile = null;
                            try {
                                // The date is appended after the full name, so app.log becomes
                                // app.log.yyyy-MM-dd next to the original.
                                nFile = file.getParent().resolve(file.getFileName() + "." + date.format(FORMATTER));
                                // The array is zero-filled, and an existing file with the same
                                // name is overwritten.
                                FileUtils.writeByteArrayToFile(nFile.toFile(), new byte[5000000]);
                            } catch (IOException e) {
                                System.err.printf("Can't wright file %s. %s.message is '%s'%n", nFile,
                                        e.getClass().getSimpleName(), e.getMessage());
                            }
                        }
                    });
        } catch (IOException e) {
            System.err.printf("Can't walk folder %s. %s.message is '%s'%n", logs,
                    e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Files.notExists is false when existence cannot be determined, so isEmpty decides then. A
     * directory also counts as empty, because reading it as lines throws and isEmpty returns true.
     */
    public static boolean isAbsentOrEmpty(Path path) {
        return Files.notExists(path) || isEmpty(path);
    }

    public static boolean isExitsAndNotEmpty(Path path) {
        return !isAbsentOrEmpty(path);
    }

    /**
     * Missing folders and write or walk errors are logged or ignored, never thrown. Matching uses
     * FilenameUtils.wildcardMatch, so '*.tmp' matches 'a.tmp' but not 'a.TMP' on its
     * case-sensitive default.
     */
    public static void deleteFiles(final Path directory, String fileMask) {
        try {
            if (!Files.exists(directory) || !Files.isDirectory(directory)) {
                return;
            }
            // At maxDepth 1, walkFileTree hands subdirectories to visitFile as well. A
            // subdirectory whose name matches the mask is therefore passed to Files.delete, which
            // fails and is logged if it is not empty.
            Files.walkFileTree(directory, EnumSet.noneOf(FileVisitOption.class), 1, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (FilenameUtils.wildcardMatch(file.getFileName().toString(), fileMask)) {
                        try {
                            // Each failure is caught per file, so one locked file does not stop
                            // the rest of the walk.
                            Files.delete(file);
                        } catch (Exception e) {
                            log.warn("Can't delete file '{}'. {}.message is '{}'", file.toAbsolutePath().normalize(),
                                    e.getClass().getSimpleName(), e.getMessage());
                        }
                    }
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.warn("Can't walk folder '{}'. {}.message is '{}'", directory.toAbsolutePath().normalize(),
                    e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * Unlike its neighbours, this throws. The first failing delete aborts the walk and leaves the
     * tree partly removed.
     */
    public static void deleteDirectory(final Path directory) throws IOException {
        if (Files.notExists(directory)) {
            throw new NoSuchFileException(String.format("Папка «%s» не найдена", directory.toAbsolutePath().normalize()));
        }
        if (!Files.isDirectory(directory)) {
            throw new NotDirectoryException(String.format("«%s» не папка", directory.toAbsolutePath().normalize()));
        }

        // The default walk does not follow symbolic links, so a link inside the tree is deleted
        // itself rather than its target.
        java.nio.file.Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                java.nio.file.Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                // postVisitDirectory runs after every child has been visited, so the folder is
                // already empty when it is deleted.
                java.nio.file.Files.delete(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Missing parent folders are created first. Any IOException, such as a non-empty target
     * directory, is silently ignored, so callers cannot tell whether the move happened.
     */
    public static void move(Path from, Path to) {
        try {
            if (!Files.exists(to.getParent())) {
                Files.createDirectories(to.getParent());
            }
            Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException ignore) {
        }
    }

    public static boolean isEquals(Path path1, Path path2) {
        // Paths are made absolute but not normalized, so 'a/../b' and 'b' compare unequal. A null
        // on either side gives false.
        return path1 != null && path2 != null && path1.toAbsolutePath().equals(path2.toAbsolutePath());
    }

    public static void renameFolder(Path sourcePath, Path destPath) {
        try {
            if (!Files.exists(sourcePath)) {
                log.debug(String.format("Исходная папка «%s» не найдена, переименовывать нечего - выходим"
                        , sourcePath.toAbsolutePath().normalize()));
                return;
            }

            // The existing destination is removed first because REPLACE_EXISTING cannot replace a
            // non-empty directory. If the destination is a plain file, deleteDirectory throws
            // NotDirectoryException, which is logged, and nothing is moved.
            if (Files.exists(destPath)) {
                deleteDirectory(destPath);
            }
            java.nio.file.Files.move(sourcePath, destPath, StandardCopyOption.REPLACE_EXISTING);
            log.debug("'{}' renamed to {}", sourcePath, destPath);
        } catch (Exception e) {
            log.warn("Can't rename '{}' to {}. {}.message is '{}'",
                    sourcePath, destPath, e.getClass().getSimpleName(), e.getMessage());
        }
    }

    /**
     * The resolver receives the link target as stored, which may be relative to the link's folder.
     * A path that is not a link raises an IOException and yields null.
     */
    public static <T> T readSymbolicLink(Path path, Function<Path, T> resolver) {
        try {
            return resolver.apply(Files.readSymbolicLink(path));
        } catch (IOException ignore) {
            return null;
        }
    }

    /**
     * Looks for any entry in the same folder whose name starts with this path's name. For example,
     * /x/app.log is matched by /x/app.log.1. Depth 1 also tests the parent folder itself, and a
     * missing parent gives false.
     */
    public static boolean existsStartsWith(Path path) {
        try (Stream<Path> stream = Files.find(path.getParent(), 1,
                (p, attributes) -> StringUtils.startsWith(p.getFileName().toString(), path.getFileName().toString())
                , FileVisitOption.FOLLOW_LINKS)) {
            return stream.findAny().isPresent();
        } catch (IOException ignore) {
        }
        return false;
    }

    /**
     * Files.find at depth 1 also offers the folder itself to the matcher. Results are path strings
     * in a set, so their order is lost.
     */
    public static Set<String> findFiles(Path folder, BiPredicate<Path, BasicFileAttributes> matcher) {
        try (Stream<Path> fileList = Files.find(folder, 1, matcher, FileVisitOption.FOLLOW_LINKS)) {
            return fileList.map(Path::toString).collect(Collectors.toSet());
        } catch (IOException ignore) {
        }
        return Collections.emptySet();
    }

    public static void deleteFile(Path path) {
        try {
            // A non-empty directory makes deleteIfExists throw, and that failure is ignored.
            Files.deleteIfExists(path);
        } catch (IOException ignore) {
        }
    }

    // A file counts as empty when none of its lines holds non-blank printable ASCII text
    private static boolean isEmpty(Path path) {
        // The file is read as UTF-8, and a line counts only if it is non-blank and entirely ASCII
        // 32–126. A line of Cyrillic text or one containing a tab does not count, so such a file
        // is reported as empty. Read errors also give true.
        try {
            return FileUtils
                    .readLines(path.toFile(), StandardCharsets.UTF_8).stream()
                    .noneMatch(s -> StringUtils.isNotBlank(s) && StringUtils.isAsciiPrintable(s));
        } catch (IOException ignore) {
        }
        return true;
    }

    /**
     * The factors are powers of 1024. They are used as divisors of the byte count in getFileSize.
     */
    public enum SizeFormat {
        BYTES(1, "Bytes"),
        KILOBYTES(1024, "KBytes"),
        MEGABYTES(1048576, "MBytes"),
        GIGABYTES(1073741824, "GBytes");

        private final BigDecimal factor;
        private final String measure;

        SizeFormat(long factor, String measure) {
            this.factor = BigDecimal.valueOf(factor);
            this.measure = measure;
        }

        public String getMeasure() {
            return measure;
        }
    }

    public static BigDecimal getFileSize(@NotNull Path file, @NotNull SizeFormat sizeFormat) {
        try {
            // The result has two decimals, rounded half up. For example, 1536 bytes in KILOBYTES
            // gives 1.50, 1 byte in MEGABYTES gives 0.00, and BYTES gives 1536.00. Missing files
            // and any error give zero.
            return Files.exists(file)
                    ? BigDecimal.valueOf(Files.size(file)).divide(sizeFormat.factor, 2, RoundingMode.HALF_UP)
                    : BigDecimal.ZERO;
        } catch (Exception ignore) {
        }
        return BigDecimal.ZERO;
    }

    /**
     * A null stream from the supplier makes this a no-op with neither callback run. Exceptions
     * from the supplier, from either callback or from a destination without a parent are caught by
     * the general handler and logged.
     */
    public static void saveFromResource(Supplier<InputStream> source,
                                        Path destination, Consumer<Path> onExists, Consumer<Path> onComplete) {
        try (InputStream stream = source.get()) {
            if (stream != null) {
                // The whole resource is read into memory first, so its bytes can be compared with
                // the existing file and then written in one call.
                byte[] bytes = IOUtils.toByteArray(stream);
                if (Files.exists(destination)) {
                    if (StringUtils.equalsIgnoreCase(BytesUtils.calcMD5(bytes), BytesUtils.calcMD5(destination))) {
                        log.debug("File '{}' already updated. Skip", destination.getFileName());
                        return;
                    } else {
                        // onExists runs only when the destination exists with different content,
                        // and always before it is overwritten. Identical content returns early, so
                        // onComplete does not run.
                        onExists.accept(destination);
                    }
                }
                log.debug("Try to write new file '{}'", destination.getFileName());
                // A regular file occupying the parent's path is removed so that the folder can be
                // created in its place.
                if (Files.isRegularFile(destination.getParent())) {
                    Files.delete(destination.getParent());
                }
                if (Files.notExists(destination.getParent())) {
                    Files.createDirectories(destination.getParent());
                }
                Files.write(destination, bytes);
                log.debug("New file '{}' written successfully", destination.getFileName());
                onComplete.accept(destination);
            }
        } catch (IOException e) {
            log.warn("Can't read/write module '{}' {}.Message is '{}'", destination.getFileName(),
                    e.getClass().getSimpleName(), e.getMessage());

        } catch (Exception e) {
            log.warn("Can't install module '{}' {}.Message is '{}'", destination.getFileName(),
                    e.getClass().getSimpleName(), e.getMessage());
        }
    }

    public static void processFolderFromResource(String resourceFolder, String destinationFolder,
                                                 Consumer<Path> cmd) {
        StopTimer timer = new StopTimer();
        try {
            if (resourceFolder == null || destinationFolder == null) {
                return;
            }

            log.debug("Process upgrade from resource folder '{}' to destination folder '{}'",
                    resourceFolder, destinationFolder);
            ResourcePatternResolver scanner = new PathMatchingResourcePatternResolver();
            Resource[] resources = scanner.getResources("classpath*:" + resourceFolder + "/**");
            for (Resource resource : resources) {
                if (resource.exists() & resource.isReadable() && resource.contentLength() > 0) {
                    URL url = resource.getURL();
                    // A resource named files_to_delete is a manifest rather than content. Each
                    // line is a path resolved against the working directory and is deleted, with
                    // folders deleted recursively. A failure on one line is logged, and the
                    // remaining lines are still processed.
                    if (resource.getFilename().equals("files_to_delete")) {
                        for (String fileToDelete : IOUtils.readLines(url.openStream(), StandardCharsets.UTF_8)) {
                            try {
                                Path path = Paths.get(fileToDelete);
                                if (Files.notExists(path)) {
                                    log.debug("File/Folder '{}' already deleted. Skip", fileToDelete);
                                    continue;
                                }
                                if (Files.isDirectory(path)) {
                                    log.debug("Try to delete folder '{}'", fileToDelete);
                                    deleteDirectory(path);
                                    log.debug("Folder '{}' successfully deleted", fileToDelete);
                                    continue;
                                }
                                log.debug("Try to delete file '{}'", fileToDelete);
                                Files.deleteIfExists(path);
                                log.debug("File '{}' successfully deleted", fileToDelete);
                            } catch (IOException e) {
                                log.warn("Can't delete {} resource. {}.Message is '{}'", fileToDelete,
                                        e.getClass().getSimpleName(), e.getMessage());
                            }
                        }
                    } else {
                        // The target path is whatever follows the first occurrence of
                        // resourceFolder in the URL. For example, with 'modules' and a URL ending
                        // in '/modules/bin/tool', this gives '/bin/tool', which becomes
                        // destinationFolder/bin/tool.
                        String targetName = StringUtils.substringAfter(url.toExternalForm(), resourceFolder);
                        File destination = new File(destinationFolder, targetName);
                        if (destination.exists()) {
                            // An IOException while reading either side here is not caught per
                            // file. It reaches the outer handler and ends processing of all
                            // remaining resources.
                            String md5_new = BytesUtils.calcMD5(IOUtils.toByteArray(url.openStream()));
                            String md5_existent = BytesUtils.calcMD5(destination.toPath());
                            if (StringUtils.equalsIgnoreCase(md5_new, md5_existent)) {
                                log.debug("File '{}' already updated. Skip", destination.getName());
                                continue;
                            }
                        }
                        long timeout = 5000L;
                        try {
                            log.debug("Try to write new file '{}'", destination.getPath());
                            // copyURLToFile creates missing parent folders and overwrites the
                            // file. cmd runs only after a successful copy, and an exception from
                            // it is logged by the second catch.
                            FileUtils.copyURLToFile(url, destination);
                            cmd.accept(destination.toPath());
                            log.debug("New file '{}' written successfully", destination.getName());
                        } catch (IOException e) {
                            log.warn("Can't copyURLToFile({}, {}) . {}.Message is '{}'", url,
                                    destination.getPath(), e.getClass().getSimpleName(), e.getMessage());
                        } catch (Exception e) {
                            log.warn("Can't execute 'chmod 777 {}' with timeout {}. {}.Message is '{}'",
                                    destination.getPath(), timeout, e.getClass().getSimpleName(), e.getMessage());
                        }
                    }
                }
            }
        } catch (IOException e) {
            log.warn("Can't read/write resource resourceFolder '{}' {}.Message is '{}'",
                    resourceFolder, e.getClass().getSimpleName(), e.getMessage());
        } finally {
            log.debug("Process upgrade from resource folder '{}' to destination folder '{}' completed in {}",
                    resourceFolder, destinationFolder, timer.getElapsedTimeAsString());
        }
    }
}
