/*
 * Gives fixed file-system locations used at start-up and for updates, backups, exchange and logs.
 * Apart from /tmp, each path is relative, so it resolves against the process working directory. It
 * also finds a file inside the newest backup folder.
 */
package ru.vallera.pos.start;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;

public class StartConstants {
	public static final Path TEMP_CATALOG = Paths.get("/tmp");
	public static final Path EXCHANGE_CATALOG = Paths.get("..", "..", "exchange");
	public static final Path EXCHANGE_EXPORT_CATALOG = EXCHANGE_CATALOG.resolve("export");
	public static final Path DOWNLOADS_CATALOG = Paths.get("..","downloads");
	public static final Path DOWNLOAD_UPDATES_CATALOG = Paths.get("..","downloads", "updates");
	public static final Path IMPORTDATA_CATALOG = Paths.get("..","importdata");
	public static final Path CRYSTAL_CONF_FOLDER = Paths.get("..", "crystal-conf");
	public static final Path UPDATES_FOLDER = CRYSTAL_CONF_FOLDER.resolve("updates");
	//папка для размещения файла обновления прошивки
	public static final Path UPDATE_FIRMWARE_FOLDER = Paths.get("bin","firmware");  
	public static final Path UPDATE_STATUS = CRYSTAL_CONF_FOLDER.resolve("update.status");
	public static final Path CASH_TEMP = Paths.get("tmp");
	public static final Path LOG = Paths.get("logs");
	
	/**
	 * Lists crystal-conf/backups and keeps only directories whose names begin with "backup_". It
	 * picks the one modified most recently and returns that directory's application subfolder
	 * resolved with file. For example, backup_a modified at 100 and backup_b at 200 give
	 * backup_b/application/file. Nothing checks that the returned file exists.
	 */
	public static Path getLastBackupFile (Path file) {
		Path path = StartConstants.CRYSTAL_CONF_FOLDER.resolve("backups");

		try {
			return Files.list(path)
					.filter(p -> Files.isDirectory(p) && p.getFileName().toString().startsWith("backup_"))
					.max(Comparator.comparingLong(o -> o.toFile().lastModified())).map(p -> p.resolve("application").resolve(file))
					.orElse(null);
	}
		catch (IOException e) {
			// An unreadable or missing backups folder is treated like having no backups: null.
			return null;
		}
	}
}
