/*
 * Runs database-level operations: create, existence check, search_path setup, drop and terminating
 * other sessions. Each goes through one DBHandlerImpl built with the name "postgres" and the
 * configured postgres URL and credentials. Database names are written into SQL as double-quoted
 * identifiers with embedded quotes doubled, while the existence check binds the name as a
 * parameter. close releases the wrapped handler, so instances are meant for try-with-resources.
 */
package ru.cynelin.start.services.db.init;

import java.io.Closeable;
import java.nio.file.Paths;
import java.util.List;

import org.apache.commons.lang3.BooleanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.services.db.DBHandlerImpl;
import ru.cynelin.start.services.db.DatabaseConfiguration;
import ru.cynelin.utils.PathUtils;

public class PostgresDBHandler implements AutoCloseable, Closeable {
    private static final Logger log = LoggerFactory.getLogger(PostgresDBHandler.class);
    private final DBHandlerImpl postgresDB;

    public PostgresDBHandler(DatabaseConfiguration dbSettings) {
        postgresDB = new DBHandlerImpl("postgres", dbSettings.getPostgresDBUrl(),
                dbSettings.getUsername(), dbSettings.getPassword());
    }

    public void createDatabase(String dbName) {
        log.debug("Creating database {}...", dbName);
        // Quoting example: the name my"db becomes "my""db". TEMPLATE=template0 is required by
        // PostgreSQL when the encoding or locale may differ from template1.
        String initScript = "CREATE DATABASE \"" + dbName.replace("\"", "\"\"") + "\" TEMPLATE=template0 ENCODING='utf-8'";
        // When isMini10 is true, collation and character type are pinned to ru_RU.UTF-8, which the
        // server's operating system must provide or CREATE DATABASE fails.
        if (PathUtils.isMini10()) {
            initScript += " LC_COLLATE='ru_RU.UTF-8' LC_CTYPE='ru_RU.UTF-8'";
        }
        postgresDB.getJdbcTemplate().execute(initScript);
        log.debug("Database created");
    }

    public boolean isTestMode() {
        SafeConfiguration prop = SafeConfiguration.loadProperties(Paths.get("test.properties"));
        // Reloads test.properties on every call; the system property counts as true for values
        // such as "true", "yes" or "on", ignoring case.
        return prop.getBooleanSafe("testMode", false) || BooleanUtils.toBoolean(System.getProperty("viki.testMode"));
    }

    public boolean isDatabaseExist(String dbName) {
        // EXISTS always yields exactly one boolean row, so queryForObject does not fail on an
        // absent database; it simply returns false.
        boolean dbExist = postgresDB.getJdbcTemplate().queryForObject("SELECT EXISTS(SELECT 1 FROM pg_database WHERE datname = ?)", Boolean.class, dbName);
        log.debug("Database {} {}exist", dbName, dbExist ? "" : "not ");
        return dbExist;
    }

    @Override
    public void close() {
        postgresDB.close();
    }

    public void setFullSearchPath(String dbName) {
        // ALTER DATABASE SET affects only sessions opened afterwards, not connections already open
        // to that database.
        postgresDB.getJdbcTemplate().execute("ALTER DATABASE \"" + dbName.replace("\"", "\"\"") + "\" SET search_path TO data, code");
    }

    public void dropDatabaseIfExists(String dbName) {
        log.debug("Dropping database {}...", dbName);
        // IF EXISTS makes a missing database a no-op; PostgreSQL still refuses to drop a database
        // with other sessions connected, which dropConnections can end first.
        postgresDB.getJdbcTemplate().execute("DROP DATABASE IF EXISTS \"" + dbName.replace("\"", "\"\"") + "\"");
        log.debug("Database dropped");
    }

    public void dropConnections(String dbName) {
        log.info("Dropping exist connections to {}...", dbName);
        // The process id column is pid in newer PostgreSQL and procpid in older releases;
        // queryForObject requires exactly one matching row.
        String pidColumn = postgresDB.getJdbcTemplate().queryForObject("SELECT column_name FROM INFORMATION_SCHEMA.COLUMNS WHERE table_name = 'pg_stat_activity' AND column_name IN ('pid', 'procpid')", String.class);
        // The column name comes from the catalog query above, not from input. The current backend
        // is excluded, so each returned boolean is one other session's pg_terminate_backend
        // result.
        List<Boolean> terminated = postgresDB.getJdbcTemplate().queryForList(String.format("SELECT pg_terminate_backend(pgsa.%s) FROM pg_stat_activity pgsa WHERE pgsa.%s <> pg_backend_pid() AND pgsa.datname = ?", pidColumn, pidColumn), Boolean.class, dbName);
        // The first count is sessions found and the second those actually terminated.
        log.info("Exist connections: {}, dropped: {}", terminated.size(), terminated.stream().filter(Boolean::booleanValue).count());
    }
}
