/*
 * Turns every SQL file of a class path folder into a MigrationFile. The file name without .sql
 * gives the Migration and its version, and only versions above the database version are kept.
 */
package ru.cynelin.start.services.db.migration;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.cynelin.semver.Version;
import ru.cynelin.start.services.db.DBResourceLoader;

/**
 * Collects the migrations of a class path folder that are newer than the database version.
 */
public class MigrationCollector {
	private final String migrationsPath;
	private final Version dbVersion;

	public MigrationCollector(String migrationsPath, Version dbVersion) {
		this.migrationsPath = migrationsPath;
		this.dbVersion = dbVersion;
	}

	/**
	 * The filter is strict, so with dbVersion 1.0.1 the file 1.0.2_x.sql is kept and 1.0.1_y.sql
	 * is dropped.
	 */
	public List<MigrationFile> getAvailableMigrations() {
		return DBResourceLoader.loadSqlFiles(migrationsPath).stream()
				.map(file -> new MigrationFile(Migration.of(StringUtils.removeEnd(file.getFileName(), ".sql")), file))
				.filter(mf -> mf.getMigration().getVersion().gt(dbVersion))
				.collect(Collectors.toList());
	}
}
