package ru.vallera.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.start.StartConstants;

/**
 * Files of the exchange and import folders.
 */
public final class StartFileUtils {
	private static final Logger log = LoggerFactory.getLogger(StartFileUtils.class);

	/**
	 * How many imported goods files are kept in the import folder.
	 */
	static final int IMPORT_FILES_KEPT = 10;

	private StartFileUtils() {
	}

	public static void createCatalogIfNotExist(Path catalog) {
		try {
			Files.createDirectories(catalog);
		} catch (IOException e) {
			log.error("Unable to create catalog {}", catalog, e);
		}
	}

	/**
	 * Deletes all but the newest imported files of the import folder.
	 */
	public static void cutOffOldFilesInImport() {
		File[] files = StartConstants.IMPORTDATA_CATALOG.toFile().listFiles(File::isFile);
		if (files == null) {
			return;
		}
		Arrays.stream(files)
			.sorted(Comparator.comparingLong(File::lastModified).reversed())
			.skip(IMPORT_FILES_KEPT)
			.forEach(f -> {
				if (!f.delete()) {
					log.warn("Unable to delete old import file {}", f);
				}
			});
	}

	/**
	 * Files named exactly name, or with the extension ext; case is ignored.
	 */
	public static IOFileFilter makeFilter(String name, String ext) {
		return FileFilterUtils.or(makeNameFilter(name), new SuffixFileFilter(ext, IOCase.INSENSITIVE));
	}

	public static IOFileFilter makeNameFilter(String name) {
		return new NameFileFilter(name, IOCase.INSENSITIVE);
	}

	public static String removeExt(String fileName) {
		return FilenameUtils.removeExtension(fileName);
	}

	/**
	 * "goods.flz" with ".txt" gives "goods.txt".
	 */
	public static String replaceExt(String fileName, String ext) {
		return removeExt(fileName) + ext;
	}

	/**
	 * The path for fileName in catalog; when that exists, "name (1).ext", "name (2).ext", ...
	 */
	public static Path generateNewNameIfExists(Path catalog, String fileName) {
		Path result = catalog.resolve(fileName);
		String base = FilenameUtils.getBaseName(fileName);
		String ext = FilenameUtils.getExtension(fileName);
		for (int i = 1; Files.exists(result); i++) {
			result = catalog.resolve(base + " (" + i + ")" + (ext.isEmpty() ? "" : "." + ext));
		}
		return result;
	}
}
