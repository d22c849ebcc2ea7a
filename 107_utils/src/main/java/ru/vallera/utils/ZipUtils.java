/*
 * Extracts a ZIP archive entry by entry into a folder. Entries named in filesToUnzip are then
 * extracted into the same folder and deleted.
 */
package ru.vallera.utils;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;

public class ZipUtils {

	public static void unZip(Path source, Path destination, String... filesToUnzip) {
		try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(source.toFile()))) {
			ZipEntry ze;
			while ((ze = zipIn.getNextEntry()) != null) {
				// An entry whose normalised path leaves destination raises an exception, which the
				// catch below only prints, so entries extracted before it stay on disk.
				Path resolvedPath = destination.resolve(ze.getName()).normalize();
				if (!resolvedPath.startsWith(destination)) {
					throw new RuntimeException("Entry with an illegal path: " + ze.getName());
				}
				if (ze.isDirectory()) {
					Files.createDirectories(resolvedPath);
				} else {
					Files.createDirectories(resolvedPath.getParent());
					Files.copy(zipIn, resolvedPath);
					if (ArrayUtils.contains(filesToUnzip, ze.getName())) {
						// The inner call gets no names, so archives nested deeper are left as
						// files.
						unZip(resolvedPath, destination);
						FileUtils.deleteQuietly(resolvedPath.toFile());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
