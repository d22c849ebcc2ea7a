/*
 * Makes sure the named database exists, using a Postgres handler obtained from the supplier on
 * each call. createDatabaseIfNotExist checks pg_database, and only when the database is absent
 * does it create it and set its search path. If getting the handler throws, the failure becomes a
 * RecoveryException whose StartProblem depends on two things. With a non-null embedded exception
 * it is DB_NOT_STARTED, with text that depends on whether the backup dump exists and on its
 * modification time. Otherwise it is POSTGRES_NOT_FOUND.
 */
package ru.cynelin.start.services.db.init;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.Supplier;

import ru.vallera.viki.lang.V;
import ru.cynelin.start.services.mission_control.RecoveryException;
import ru.cynelin.start.services.mission_control.StartProblem;
import ru.cynelin.start.services.mission_control.StartProblemType;
import ru.cynelin.utils.formatters.Pattern;

public class DatabaseCreator {
    /**
     * Resolved against the working directory, so the dump is expected at ../dbbackup/start.dump.
     */
    public static final Path DB_BACKUP_DIR = Paths.get("..", "dbbackup");
    public static final String DB_BACKUP_FILE = "start.dump";
    public static final Path DB_BACKUP_FILE_PATH = DB_BACKUP_DIR.resolve(DB_BACKUP_FILE);
    private final String dbName;
    private final Supplier<PostgresDBHandler> postgresDBHandler;
    private final Supplier<Exception> embeddedPostgresException;

    public DatabaseCreator(String dbName, Supplier<PostgresDBHandler> postgresDBHandler, Supplier<Exception> embeddedPostgresException) {
        this.dbName = dbName;
        this.postgresDBHandler = postgresDBHandler;
        this.embeddedPostgresException = embeddedPostgresException;
    }

    /**
     * Returns true only when this call created the database and false when it already existed;
     * try-with-resources closes the handler on both paths and on exceptions. The search path is
     * set after creation because ALTER DATABASE needs the database to exist.
     */
    public boolean createDatabaseIfNotExist() {
        try (PostgresDBHandler con = makePostgresDBConnection()) {
            if (con.isDatabaseExist(dbName)) {
                return false;
            }
            con.createDatabase(dbName);
            con.setFullSearchPath(dbName);
            return true;
        }
    }

    private PostgresDBHandler makePostgresDBConnection() {
        try {
            return postgresDBHandler.get();
        } catch (Exception e) {
            // The supplier is read only after the connection attempt fails; the original exception
            // e is kept as the cause in every RecoveryException thrown here.
            if (embeddedPostgresException.get() != null) {
                Path dumpFile = DB_BACKUP_FILE_PATH;
                if (!Files.exists(dumpFile)) {
                    throw new RecoveryException(new StartProblem(StartProblemType.DB_NOT_STARTED, V.L("RecoveryMode.RecreateDatabase.Description")), e);
                }
                // The dump exists here, so the description names its modification time when that
                // can be read.
                throw new RecoveryException(new StartProblem(StartProblemType.DB_NOT_STARTED, getFileTimeDescription(dumpFile)), e);
            }
            throw new RecoveryException(new StartProblem(StartProblemType.POSTGRES_NOT_FOUND), e);
        }
    }

    /**
     * Falls back to the description without a time when getFileTime returns null.
     */
    private String getFileTimeDescription(Path file) {
        String fileTime = getFileTime(file);
        return fileTime != null ? V.L("RecoveryMode.RestoreDatabase.Description.Time", fileTime) : V.L("RecoveryMode.RestoreDatabase.Description");
    }

    /**
     * Converts the last-modified instant to the system default zone and formats it with the
     * DDMMYYYY_HHmmss_dots_colon pattern; any IOException, for example a file removed after the
     * exists check, yields null instead of an exception.
     */
    public static String getFileTime(Path file) {
        try {
            BasicFileAttributes attr = Files.readAttributes(file, BasicFileAttributes.class);
            return ZonedDateTime.ofInstant(attr.lastModifiedTime().toInstant(), ZoneId.systemDefault())
                    .toLocalDateTime().format(Pattern.DDMMYYYY_HHmmss_dots_colon.formatter());
        } catch (IOException e) {
            return null;
        }
    }

}
