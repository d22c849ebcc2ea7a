package ru.cynelin.start.updater.utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

public class ArchiveHelper {

	private ArchiveHelper() {
	}

	/**
	 * Packs the content of sourceDir into a tar.gz at targetFile, with names relative to
	 * sourceDir. Entries whose relative name is in ignored are left out. The interrupt is checked
	 * before each entry and stops the packing with CancellationException.
	 */
	public static void tarGzipPath(String sourceDir, Set<String> ignored, String targetFile, Predicate<Void> interrupt) throws IOException {
		Path source = Paths.get(sourceDir);
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(source)) {
			paths = walk.filter(p -> !p.equals(source)).collect(Collectors.toList());
		}
		try (OutputStream out = Files.newOutputStream(Paths.get(targetFile));
			 TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
			tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
			tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
			for (Path path : paths) {
				if (interrupt.test(null)) {
					throw new CancellationException("Операция прервана");
				}
				String name = source.relativize(path).toString().replace('\\', '/');
				if (ignored.contains(name)) {
					continue;
				}
				tar.putArchiveEntry(new TarArchiveEntry(path.toFile(), name));
				if (Files.isRegularFile(path)) {
					Files.copy(path, tar);
				}
				tar.closeArchiveEntry();
			}
			tar.finish();
		}
	}
}
