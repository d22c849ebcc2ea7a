/*
 * Builds one-entry zip archives in memory, writes them into a temp folder and checks
 * ZipUtils.unZip. A named nested archive is unpacked into the destination and then removed. An
 * entry whose name climbs above the destination is not written into the parent folder.
 */
package ru.vallera.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

	@TempDir
	Path dir;

	/**
	 * Closing the ZipOutputStream before toByteArray writes the archive's closing directory;
	 * without it the bytes would not form a complete zip.
	 */
	private static byte[] zip(String name, byte[] content) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			out.putNextEntry(new ZipEntry(name));
			out.write(content);
			out.closeEntry();
		}
		return bytes.toByteArray();
	}

	@Test
	void nestedArchiveIsExtractedInPlaceAndRemoved() throws IOException {
		byte[] inner = zip("conf/settings.properties", "key=value".getBytes(StandardCharsets.UTF_8));
		Path source = Files.write(dir.resolve("update.zip"), zip("inner.zip", inner));
		Path destination = Files.createDirectory(dir.resolve("out"));

		// The third argument names the inner archive to expand; its content must appear under the
		// destination and the inner zip itself must be gone.
		ZipUtils.unZip(source, destination, "inner.zip");

		assertEquals("key=value", Files.readString(destination.resolve("conf/settings.properties")));
		assertFalse(Files.exists(destination.resolve("inner.zip")));
	}

	@Test
	void entryLeavingTheDestinationIsNotWritten() throws IOException {
		// The entry name climbs one level above "out", so a written file would land directly in
		// dir, where the assertion looks.
		Path source = Files.write(dir.resolve("evil.zip"), zip("../escaped.txt", new byte[] {1}));
		Path destination = Files.createDirectory(dir.resolve("out"));

		ZipUtils.unZip(source, destination);

		assertFalse(Files.exists(dir.resolve("escaped.txt")));
	}
}
