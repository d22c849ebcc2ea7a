package ru.cynelin.start.services.db.migration;

/**
 * An SQL file with the migration it holds (null for a plain script).
 */
public class MigrationFile {
	private final Migration migration;
	private final SqlFile sqlFile;

	public MigrationFile(Migration migration, SqlFile sqlFile) {
		this.migration = migration;
		this.sqlFile = sqlFile;
	}

	public Migration getMigration() {
		return migration;
	}

	public SqlFile getSqlFile() {
		return sqlFile;
	}

	@Override
	public String toString() {
		return sqlFile.getFileName();
	}
}
