/*
 * Wraps a Spring Resource and caches its text. getFileName and getFile delegate to the resource,
 * and getOrReadContent reads it once as UTF-8 and then serves the cached string.
 */
package ru.cynelin.start.services.db.migration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.springframework.core.io.Resource;
import org.springframework.util.StreamUtils;

/**
 * An SQL file (class path resource or file on disk); its content is read once, on first use.
 */
public class SqlFile {
	private final Resource resource;
	private String content;

	public SqlFile(Resource resource) {
		this.resource = resource;
	}

	public String getFileName() {
		return resource.getFilename();
	}

	public Path getPath() {
		return getFile().toPath();
	}

	/**
	 * For a resource that does not resolve to a file on disk, Spring's getFile throws an
	 * IOException, which surfaces here unchecked.
	 */
	public File getFile() {
		try {
			return resource.getFile();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String getOrReadContent() {
		// A failed read leaves content null, so the next call tries again.
		if (content == null) {
			try (InputStream in = resource.getInputStream()) {
				content = StreamUtils.copyToString(in, StandardCharsets.UTF_8);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return content;
	}
}
