/*
 * Each test lays out root/cash/app/logs/cash.log in a temp folder, runs this class's main in a
 * child JVM with cash/app as its working directory, and looks for .cslog archives in
 * root/exchange. main calls StartSystemInfo.saveLog with a no-op message consumer and a cancel
 * predicate. In "cancel" mode the predicate turns true once a .cslog file appears in root/cash,
 * and the resulting CancellationException is printed as CANCELLED. The save case unpacks the
 * tar.gz and checks the log's text and a "model" entry.
 */
package ru.vallera.pos.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The log saver works in folders relative to the working directory (../debuginfo,
 * ../../exchange), so each case runs in a child JVM whose working directory is inside a temp dir.
 */
class StartSystemInfoSaveLogTest {

	/**
	 * A fresh folder for each test, so archives from one case never reach the other.
	 */
	@TempDir
	Path root;

	/**
	 * Entry point of the child JVM: "cancel" fires the interrupt once the archive is being written.
	 */
	public static void main(String[] args) throws Exception {
		// Any mode other than "cancel", including "save", runs to the end.
		boolean cancel = args.length > 0 && args[0].equals("cancel");
		try {
			// The predicate ignores its argument; ".." from cash/app is root/cash, where the
			// archive is being written.
			System.out.println("RESULT " + StartSystemInfo.saveLog(s -> { }, v -> cancel && hasArchive(Path.of(".."))));
		} catch (CancellationException e) {
			System.out.println("CANCELLED");
		}
		// Exits with 0 in both outcomes, and the parent asserts that exit value.
		System.exit(0);
	}

	@Test
	void saveLogWritesArchiveWithLogsIntoExchange() throws Exception {
		Path work = prepareWorkDir();
		assertTrue(runChild(work, "save").contains("RESULT"));

		List<Path> archives = listArchives();
		assertEquals(1, archives.size());
		Map<String, String> entries = readTarGz(archives.get(0));
		assertEquals("cash log line", entries.get("logs/cash.log"));
		assertTrue(entries.containsKey("model"));
		// The working copy of the archive in root/cash must be gone once it is in exchange.
		assertFalse(Files.exists(root.resolve("cash").resolve(archives.get(0).getFileName())), "temp archive left");
	}

	private static boolean hasArchive(Path dir) {
		try (Stream<Path> files = Files.list(dir)) {
			// Any failure to list the folder, such as a missing folder, counts as no archive.
			return files.anyMatch(p -> p.toString().endsWith(".cslog"));
		} catch (Exception e) {
			return false;
		}
	}

	@Test
	void cancelDuringArchivingLeavesNoPartialArchive() throws Exception {
		Path work = prepareWorkDir();
		assertTrue(runChild(work, "cancel").contains("CANCELLED"));
		assertTrue(listArchives().isEmpty());
		// Cancelling must leave neither a finished archive in exchange nor a partial one in
		// root/cash.
		assertFalse(hasArchive(root.resolve("cash")));
	}

	private Path prepareWorkDir() throws Exception {
		// With cash/app as the working directory, ../debuginfo resolves to root/cash/debuginfo and
		// ../../exchange to root/exchange.
		Path work = root.resolve("cash").resolve("app");
		Files.createDirectories(work.resolve("logs"));
		Files.write(work.resolve("logs").resolve("cash.log"), "cash log line".getBytes(StandardCharsets.UTF_8));
		return work;
	}

	private List<Path> listArchives() throws Exception {
		Path exchange = root.resolve("exchange");
		// No exchange folder means nothing was saved.
		if (!Files.exists(exchange)) {
			return List.of();
		}
		try (Stream<Path> files = Files.list(exchange)) {
			return files.filter(p -> p.toString().endsWith(".cslog")).collect(Collectors.toList());
		}
	}

	private String runChild(Path work, String mode) throws Exception {
		// The child uses this JVM's java binary and class path, with stderr merged into stdout.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", classPath(), StartSystemInfoSaveLogTest.class.getName(), mode)
				.directory(work.toFile()).redirectErrorStream(true).start();
		// The output is read to its end before waiting, so the child never blocks on a full pipe.
		String output = IOUtils.toString(process.getInputStream(), StandardCharsets.UTF_8);
		// waitFor returns false if the child is still running after 2 minutes, which fails the
		// test.
		assertTrue(process.waitFor(2, TimeUnit.MINUTES));
		assertEquals(0, process.exitValue(), output);
		return output;
	}

	/**
	 * The class path of this JVM, including what a launcher loads through its own class loader.
	 */
	private static String classPath() throws Exception {
		// LinkedHashSet keeps the original order and drops entries found twice.
		Set<String> entries = new LinkedHashSet<>(List.of(System.getProperty("java.class.path").split(File.pathSeparator)));
		// Walks up the class loader chain, adding the URLs of each URLClassLoader.
		for (ClassLoader cl = StartSystemInfoSaveLogTest.class.getClassLoader(); cl != null; cl = cl.getParent()) {
			if (cl instanceof URLClassLoader) {
				for (var url : ((URLClassLoader) cl).getURLs()) {
					// Going through toURI turns escaped characters such as %20 back into the real
					// path.
					entries.add(new File(url.toURI()).getAbsolutePath());
				}
			}
		}
		return String.join(File.pathSeparator, entries);
	}

	private static Map<String, String> readTarGz(Path archive) throws Exception {
		Map<String, String> result = new HashMap<>();
		try (InputStream in = Files.newInputStream(archive);
			 TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
			for (TarArchiveEntry entry = tar.getNextEntry(); entry != null; entry = tar.getNextEntry()) {
				if (entry.isFile()) {
					// Reads the current entry to its end; trim drops a trailing newline, and
					// directories are skipped.
					result.put(entry.getName(), IOUtils.toString(tar, StandardCharsets.UTF_8).trim());
				}
			}
		}
		return result;
	}
}
