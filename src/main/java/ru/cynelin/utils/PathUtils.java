package ru.cynelin.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;
import java.util.stream.Stream;

import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.VikiDevice;

/**
 * Paths and files of the device.
 */
public class PathUtils {

	public static boolean isMini10() {
		return DeviceInfo.is(VikiDevice.MINI_10);
	}

	/** Deletes the files directly in the folder that the filter accepts; a missing folder is skipped. */
	public static void deleteFilesFromFolder(Path folder, Predicate<Path> filter) throws IOException {
		if (!Files.isDirectory(folder)) {
			return;
		}
		try (Stream<Path> files = Files.list(folder)) {
			for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).filter(filter)::iterator) {
				Files.delete(file);
			}
		}
	}
}
