/*
 * Reuses the MigrationFile shape for ad hoc scripts from the ../scripts folder. Each file becomes
 * a MigrationFile with a null migration, so these scripts carry no version, and every file present
 * is returned.
 */
package ru.cynelin.start.services.db.migration;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.core.io.FileSystemResource;

/**
 * Collects the one-off SQL scripts put into the ../scripts folder (not versioned, not recorded).
 */
public class ScriptsCollector extends MigrationCollector {
	private static final Path SCRIPTS_DIR = Paths.get("..", "scripts");

	public ScriptsCollector() {
		super(null, null);
	}

	@Override
	public List<MigrationFile> getAvailableMigrations() {
		// A missing folder gives an empty list rather than an error.
		if (!Files.isDirectory(SCRIPTS_DIR)) {
			return Collections.emptyList();
		}
		// Files.list reads one level only and is closed by the try block; the ".sql" suffix check
		// is case-sensitive.
		try (Stream<Path> files = Files.list(SCRIPTS_DIR)) {
			return files.filter(p -> p.toString().endsWith(".sql"))
					.map(p -> new MigrationFile(null, new SqlFile(new FileSystemResource(p))))
					.collect(Collectors.toList());
		} catch (IOException e) {
			// Wrapped so the override keeps the unchecked signature of the inherited method.
			throw new UncheckedIOException(e);
		}
	}
}
