/*
 * Gathers diagnostic data into the staging directory ../debuginfo and packs it into one .cslog
 * tar.gz archive in the exchange catalog. The public saveLog builds the archive name, the private
 * one turns failures into CashException, and saveLogs runs the steps in order: clear staging, dump
 * the database, copy catalogs and files, write model and version, drop old archives, archive,
 * move, clear staging. The interrupt predicate is checked before each copy and is passed to the
 * dump, the walk and the archiver. Cancellation travels up as CancellationException, never
 * wrapped, so callers can tell a user abort from a failure.
 */
package ru.vallera.pos.start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.CashException;
import ru.vallera.pos.settings.LicenseSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.init.DatabaseCreator;
import ru.cynelin.start.updater.utils.ArchiveHelper;
import ru.cynelin.start.updater.utils.BackupFileVisitor;
import ru.cynelin.start.updater.utils.BackupVisitor;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

@SuppressWarnings({"OverlyComplexClass", "UtilityClass"})
public class StartDebugLogSaver {
	private static final Logger log = LoggerFactory.getLogger(StartDebugLogSaver.class);
	private static final StartDebugLogSaver instance = new StartDebugLogSaver();
	// Relative to the working directory. It is emptied before and after each save, so it holds
	// data only while an archive is being built.
	private final Path logsDirPath = Paths.get("..", "debuginfo");
	private final Pattern dateTimeFormatter = Pattern.YYMMDDHHMM;

	public static StartDebugLogSaver getInstance() {
		return instance;
	}

	// The name is the formatted local time, then '_', then the last six characters of the license
	// UUID, for example a UUID ending in "a1b2c3" gives "<time>_a1b2c3.cslog". With no UUID the
	// part is "000000".
	public Path saveLog(Consumer<String> message, Predicate<Void> interrupt) throws CashException {
		LicenseSettings settings = SettingsManager.getSettings(LicenseSettings.class);
		String dateTime = Now.localDateTime().format(dateTimeFormatter.formatter());
		UUID uuid = settings.getUUID();
		String serialNumber = uuid != null ? StringUtils.right(uuid.toString(), 6) : "000000";
		return saveLog(dateTime + '_' + serialNumber + ".cslog", message, interrupt);
	}

	@SuppressWarnings("MagicNumber")
	private Path saveLog(String name, Consumer<String> message, Predicate<Void> interrupt) throws CashException {
		try {
			return saveLogs(name, message, interrupt);
		} catch (CancellationException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error on save logs", e);
			throw new CashException(e.getMessage(), e);
		}
	}

	// The only caller that passes throwException as true, so a failed dump reaches the caller as
	// an exception.
	public void saveDatabaseBackup(Consumer<String> message, Predicate<Void> interrupt) throws IOException {
		Files.createDirectories(DatabaseCreator.DB_BACKUP_DIR);
		saveDatabaseBackup(DatabaseCreator.DB_BACKUP_DIR, message, interrupt, true);
	}

	// With throwException false, as in saveLogs, a failed dump is only logged and log collection
	// goes on without it.
	private void saveDatabaseBackup(Path pathToSave, Consumer<String> message, Predicate<Void> interrupt, boolean throwException) {
		try {
			DBService db = VikiBundleManager.getBean(DBService.class);
			// Without a DBService bean no dump file is written, and only a warning is logged.
			if (db != null) {
				message.accept("Сохранение базы данных");
				db.dumpDatabase(pathToSave.resolve("start.dump"), interrupt);
			} else {
				log.warn("Error on dump db: no DBService instance");
			}
		} catch (CancellationException e) {
			throw e;
		} catch (Exception e) {
			log.error("Error on dump db", e);
			if (throwException) {
				throw e;
			}
		}
	}

	private Path saveLogs(String logsName, Consumer<String> message, Predicate<Void> interrupt) throws Exception {
		Path exchangePath = StartConstants.EXCHANGE_CATALOG;
		if (!Files.exists(exchangePath)) {
			Files.createDirectories(exchangePath);
		}
		// Emptying staging keeps leftovers of an earlier run out of the new archive.
		Files.createDirectories(logsDirPath);
		FileUtils.cleanDirectory(logsDirPath.toFile());

		saveDatabaseBackup(logsDirPath, message, interrupt, false);

		message.accept("Копирование данных");
		backupFiles(interrupt);

		// A failure to read the version does not stop the save. The error text is written into the
		// version file in its place.
		String version;
		try {
			version = StartProductInfo.getInstance().toString();
		} catch (Exception e) {
			log.error("Error on save version", e);
			version = "Error on save version: " + e.getMessage();
		}
		Files.write(logsDirPath.resolve("model"), Collections.singletonList(DeviceInfo.getInfo().getVikiDevice().name()));
		Files.write(logsDirPath.resolve("version"), Collections.singletonList(version));

		// Passed to the archiver empty, so nothing in staging is excluded.
		Set<String> ignored = new HashSet<>();

		// The archive is first built beside staging, outside the exchange catalog, and gets its
		// final name only after it is complete.
		Path tempBackup = Paths.get("..", logsName);
		Path resultBackup = exchangePath.resolve(logsName);

		try {
			// A null directory filter makes listFiles skip subdirectories, so only .cslog files
			// directly in the exchange catalog are deleted. A failure here is logged and the save
			// goes on.
			Collection<File> files = FileUtils.listFiles(exchangePath.toFile(), FileFilterUtils.suffixFileFilter(".cslog"), null);
			for (File file : files) {
				FileUtils.forceDelete(file);
			}
		} catch (Exception e) {
			log.error("Exception on force delete old logs", e);
		}

		try {
			message.accept("Архивирование данных");
			ArchiveHelper.tarGzipPath(logsDirPath.toString(), ignored, tempBackup.toString(), interrupt);
			// Files.move without REPLACE_EXISTING fails when the target exists, so any old file is
			// removed first.
			Files.deleteIfExists(resultBackup);
			message.accept("Подготовка данных");
			Files.move(tempBackup, resultBackup);
			return resultBackup;
		} catch (Exception e) {
			// A failed archive or move leaves no partial temp archive behind. The original
			// exception is rethrown.
			Files.deleteIfExists(tempBackup);
			throw e;
		} finally {
			try {
				// Runs on success and on failure. A cleanup error is only logged so it cannot hide
				// the result or the first exception.
				FileUtils.cleanDirectory(logsDirPath.toFile());
			} catch (Exception e) {
				log.error("", e);
			}
		}
	}

	@SuppressWarnings("MethodLength")
	private void backupFiles(Predicate<Void> interrupt) {
		backupCatalog(Paths.get("config"), interrupt);
		backupCatalog(Paths.get("banks"), interrupt);
		backupCatalog(Paths.get("logs"), interrupt);

		backupCatalogFrom(Paths.get(".."), Paths.get("importdata"), interrupt);
		backupCatalogFrom(Paths.get("..",  ".."), Paths.get("licenses"), interrupt);
		backupCatalogFrom(Paths.get(".."), Paths.get("crystal-conf", "logs"), interrupt);
		backupFileFrom   (Paths.get(".."), Paths.get("crystal-conf", "update.status"), interrupt);
		backupFileFrom   (Paths.get(".."), Paths.get("downloads", "cynelin_updater", "Дримкас Обновление.log"), interrupt);
		// Files whose path ends in ".jar" are left out, since StartBackupVisitor.ignoreForBackup
		// returns true for them.
		backupCatalog(Paths.get("modules"), ".jar", interrupt);

		backupCatalog(Paths.get("bin", "armhf", "comproxy", "logs"), interrupt);
		backupFile   (Paths.get(""), Paths.get("bin", "armhf", "comproxy", "ComProxy.ini"), interrupt);
		backupFile   (Paths.get(""), Paths.get("bin", "armhf", "comproxy", "ComProxy.jar"), interrupt);
		backupFile   (Paths.get(""), Paths.get("bin", "armhf", "comproxy", "socat.ini"), interrupt);

		if (DeviceInfo.getInfo().isWindows()) {
			backupCatalogFrom(Paths.get("C:/"), Paths.get("ComProxy", "logs"), interrupt);
			backupFileFrom(Paths.get("C:/"), Paths.get("ComProxy", "ComProxy.jar"), interrupt);
			backupFileFrom(Paths.get("C:/"), Paths.get("ComProxy", "ComProxy.ini"), interrupt);

		}

		backupFile(Paths.get("version.properties"), interrupt);
		backupFile(Paths.get("debug"), interrupt);
		backupFile(Paths.get("develop"), interrupt);
		backupFile(Paths.get("cashreg_config.ini"), interrupt);
		// Copies ./log.txt into staging at banks/skypos/linux_arm or banks/skypos/windows, chosen
		// by the running OS.
		backupFile(Paths.get("log.txt"), Paths.get("banks", "skypos",
				                                   SystemUtils.IS_OS_LINUX ? "linux_arm" : "windows"), interrupt);
		backupFileFrom(Paths.get("/"), Paths.get("etc", "device_info.properties"), interrupt);
		backupFileFrom(Paths.get("/"), Paths.get("tmp", "postgres-start.log"), interrupt);
		backupFileFrom(Paths.get("/"), Paths.get("tmp", "cash-start.log"), interrupt);
		//Папка с бинарниками трассировок обоих лежит в одном месте
		Path TCE = Paths.get("/mnt", "data", "tce");
		// Copies the three files utm, updater and monitoring from /mnt/data/tce/egais/usr/bin into
		// staging at egais/usr/bin.
		Stream.of("utm", "updater", "monitoring").forEach(path -> backupFileFrom(TCE, Paths.get("egais", "usr", "bin", path), interrupt));

		//В каталогах логов пропускаются обычные файлы без расширения .log
		BackupVisitor utmLogVisitor = (path, attrs) -> attrs.isRegularFile() && !path.getFileName().toString().endsWith(".log");

		List<String> utmApps = Arrays.asList("transport", "updater", "monitoring");
		utmApps.forEach(app -> {
			backupCatalogFrom(TCE, Paths.get("egais", "utm", app, "l"), utmLogVisitor, interrupt);
			backupCatalogFrom(TCE, Paths.get("egais", "utm", app, "logs"), utmLogVisitor, interrupt);
			backupCatalogFrom(TCE, Paths.get("egais", "utm", app, "conf"), interrupt);
			backupCatalogFrom(TCE, Paths.get("egais", "tokens", "jacarta", "utm", app, "conf"), interrupt);
			backupCatalogFrom(TCE, Paths.get("egais", "tokens", "rutoken", "utm", app, "conf"), interrupt);
		});
	}

	// Example: parent ".." and relSource crystal-conf/update.status copy
	// ../crystal-conf/update.status into staging/crystal-conf. A single-name relSource has no
	// parent and lands in the staging root.
	private void backupFileFrom(Path parentCatalog, Path relSource, Predicate<Void> interrupt) {
		Path parent = relSource.getParent();
		backupFile(parentCatalog.resolve(relSource), parent != null ? parent : Paths.get(""), interrupt);
	}

	private void backupFile(Path source, Predicate<Void> interrupt) {
		backupFile(source, Paths.get(""), interrupt);
	}

	// A missing source returns before the interrupt check. Files.copy does not replace, so a
	// second source with the same target name fails. Like any copy error, that is logged and the
	// file is skipped.
	private void backupFile(Path source, Path targetPath, Predicate<Void> interrupt) {
		if (!Files.exists(source)) {
			return;
		}
		if (interrupt.test(null)) {
			throw new CancellationException("Операция прервана");
		}
		Path target = logsDirPath.resolve(targetPath);
		try {
			Files.createDirectories(target);
			Files.copy(source, target.resolve(source.getFileName()));
		} catch (Exception e) {
			log.error("Unable to backup path {} {}", source, e.getMessage());
		}
	}

	private void backupCatalog(Path path, Predicate<Void> interrupt) {
		backupCatalogTo(path, path, interrupt);
	}

	private void backupCatalogTo(Path path, Path relatedTarget, Predicate<Void> interrupt) {
		backupCatalogTo(path, relatedTarget, null, interrupt);
	}

	private void backupCatalog(Path path, String filter, Predicate<Void> interrupt) {
		backupCatalogTo(path, path, new StartBackupVisitor(filter), interrupt);
	}

	private void backupCatalogFrom(Path parentCatalog, Path relSource, Predicate<Void> interrupt) {
		backupCatalogFrom(parentCatalog, relSource, null, interrupt);
	}

	private void backupCatalogFrom(Path parentCatalog, Path relSource, BackupVisitor visitor, Predicate<Void> interrupt) {
		backupCatalogTo(parentCatalog.resolve(relSource), relSource, visitor, interrupt);
	}

	// The commons-io DirectoryWalker.CancelException is turned into the same CancellationException
	// as the check above, so callers handle one type. Other errors are logged, and the remaining
	// catalogs are still copied.
	private void backupCatalogTo(Path source, Path relatedTarget, BackupVisitor visitor, Predicate<Void> interrupt) {
		if (!Files.exists(source)) {
			return;
		}
		if (interrupt.test(null)) {
			throw new CancellationException("Операция прервана");
		}
		Path target = logsDirPath.resolve(relatedTarget);
		try {
			Files.createDirectories(target);
			BackupFileVisitor bfv = new BackupFileVisitor(source, target, visitor)
					.setInterrupt(interrupt);
			Files.walkFileTree(source, bfv);
		} catch (CancellationException e) {
			throw e;
		} catch (DirectoryWalker.CancelException e) {
			throw new CancellationException("Операция прервана");
		} catch (Exception e) {
			log.error("Unable to backup path {} {}", source, e.getMessage());
		}
	}

	// Only the suffix filter matters here; both restore and backup hooks do nothing. Example:
	// filter ".jar" makes ignoreForBackup true for "modules/x.jar".
	private static class StartBackupVisitor implements BackupVisitor {
		private final String filter;

		StartBackupVisitor(String filter) {
			this.filter = filter;
		}

		@Override
		public void onRestore(Path backupDir) {
		}

		@Override
		public void onBackup(Path backupDir) {
		}

		@Override
		public boolean ignoreForBackup(Path path, BasicFileAttributes attr) {
			return path.toString().endsWith(filter);
		}
	}
}
