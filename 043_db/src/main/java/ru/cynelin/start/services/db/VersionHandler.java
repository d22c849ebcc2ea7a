/*
 * Reads and writes the application version held in the database's version table and decides
 * whether migrations are due. The stored version is read once in the constructor and cached.
 * initDBVersion replaces the row with the product version and updates the cache. A row counts only
 * when its md5 column equals MD5 of 'START ' followed by its version text.
 */
package ru.cynelin.start.services.db;

import org.springframework.dao.IncorrectResultSizeDataAccessException;

import ru.cynelin.semver.Version;
import ru.cynelin.start.services.mission_control.RecoveryException;
import ru.cynelin.start.services.mission_control.StartProblem;
import ru.cynelin.start.services.mission_control.StartProblemType;

public class VersionHandler {
    private final DBHandler handler;
    private final Version fileVersion;
    private Version dbVersion;

    public VersionHandler(DBHandler handler, Version fileVersion) {
        this.handler = handler;
        this.fileVersion = fileVersion;
        // Read once here, so needCheckUpdates and getDBVersion run no query. null means no valid
        // row.
        this.dbVersion = getVersionInDb();
    }

    public void initDBVersion() {
        setVersionInDb(fileVersion);
    }

    private Version getVersionInDb() {
        try {
            // No matching row, or more than one, raises IncorrectResultSizeDataAccessException,
            // and both cases map to null.
            return handler.getJdbcTemplate().queryForObject("" +
                    "SELECT version FROM version WHERE md5 = MD5('START ' || version)",
                    (rs, rowNum) -> Version.of(rs.getString("version")));
        } catch (IncorrectResultSizeDataAccessException ignore) {
            return null;
        }
    }

    /**
     * Decision: missing version throws; equal versions return true only for a pre-release; a newer
     * product version returns true; a newer database version throws RecoveryException carrying
     * both versions.
     */
    public boolean needCheckUpdates() {
        if (dbVersion == null)
            throw new IllegalStateException("DB version is not set");

        if (fileVersion.equals(dbVersion))
            return fileVersion.isPreRelease();

        if (fileVersion.gt(dbVersion))
            return true;

        throw new RecoveryException(new StartProblem(StartProblemType.DB_VERSION_GRATER_THAN_CASH,
                String.format(StartProblemType.DB_VERSION_GRATER_THAN_CASH.getTitle(), fileVersion.toComparableString()),
                String.format(StartProblemType.DB_VERSION_GRATER_THAN_CASH.getDescription(), dbVersion.toComparableString())),
                String.format("DB version (%s) is greater than file version (%s)", dbVersion, fileVersion));
    }

    private void setVersionInDb(Version version) {
        String fullVersion;
        // The truncate leaves exactly one row after the insert, which the single-row read in
        // getVersionInDb requires.
        handler.getJdbcTemplate().update("TRUNCATE version");

        fullVersion = version.toString();

        // The same version string is bound twice, once as the stored text and once inside the MD5
        // check value.
        handler.getJdbcTemplate().update(
                "INSERT INTO version (version, md5) VALUES (SUBSTRING(?, 1, 100), MD5('START ' || ?))",
                fullVersion, fullVersion);

        // Updating the cache keeps getDBVersion consistent with the row just written, without
        // another query.
        this.dbVersion = version;
    }

    public Version getDBVersion() {
        return dbVersion;
    }
}
