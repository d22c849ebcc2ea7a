package ru.cynelin.start.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.semver.Version;
import ru.cynelin.start.StartProductInfo;

/**
 * Looks for a manual update (a patch file put on USB storage or into the exchange catalog). A patch
 * is named "<from>_<to>", as the update server names them, e.g. "1.2.3_1.3.3".
 */
public class UpdateSearchHelper {
	private static final Logger log = LoggerFactory.getLogger(UpdateSearchHelper.class);

	/**
	 * True when the folder holds a patch from the product's version to a newer one.
	 */
	public boolean hasManualUpdatesForVersion(Path root, StartProductInfo productInfo) {
		if (root == null || !Files.isDirectory(root)) {
			return false;
		}
		Version current = productInfo.getVersion();
		try (Stream<Path> files = Files.list(root)) {
			return files.filter(Files::isRegularFile).anyMatch(file -> isPatchFrom(file.getFileName().toString(), current));
		} catch (IOException e) {
			log.warn("Unable to look for updates in {}", root, e);
			return false;
		}
	}

	private static boolean isPatchFrom(String name, Version current) {
		String[] versions = name.split("_");
		try {
			return versions.length == 2 && Version.of(versions[0]).equals(current) && Version.of(versions[1]).gt(current);
		} catch (RuntimeException e) {
			return false;
		}
	}
}
