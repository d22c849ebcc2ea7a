/*
 * Reads and writes the migrations table through the DBHandler's JdbcTemplate. applyMigration
 * executes the script first and inserts its record only after execution returns without an
 * exception.
 */
package ru.cynelin.start.services.db.migration;

import java.util.List;

import ru.cynelin.start.services.db.DBHandler;

public class MigrationsDAO {
    private final DBHandler handler;

    public MigrationsDAO(DBHandler dbHandler) {
        this.handler = dbHandler;
    }

    /**
     * Example: a minimum of 1.2.0 returns rows for 1.2.0, 1.10.0 and 2.0.0 but not 1.1.9; each
     * stored name is turned back into a Migration with Migration.of.
     */
    public List<Migration> getAppliedMigrations(Migration minMigration) {
        // Row comparison orders versions lexicographically (major, minor, patch)
        return handler.getJdbcTemplate().query(
                "SELECT name FROM migrations WHERE (major_version, minor_version, patch_version) >= (?, ?, ?)",
                (rs, i) -> Migration.of(rs.getString("name")),
                minMigration.getVersion().getMajor(),
                minMigration.getVersion().getMinor(),
                minMigration.getVersion().getPatch()
        );
    }

    public void applyMigration(MigrationFile mf) {
        applyScript(mf.getSqlFile().getOrReadContent());
        markMigrationAsProcessed(mf.getMigration());
    }

    public void applyScript(String script) {
        handler.getJdbcTemplate().execute(script);
    }

    public void markMigrationAsProcessed(Migration migration) {
        // Besides the version string and name, the three numeric parts are stored separately so
        // getAppliedMigrations can compare them as a row.
        handler.getJdbcTemplate().update("INSERT INTO migrations (version, name, major_version, minor_version, patch_version) VALUES (?, ?, ?, ?, ?)",
                migration.getVersion().toString(),
                migration.toString(),
                migration.getVersion().getMajor(),
                migration.getVersion().getMinor(),
                migration.getVersion().getPatch()
        );
    }
}
