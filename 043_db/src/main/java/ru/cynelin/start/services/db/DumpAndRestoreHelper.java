/*
 * Static operations on the configured database that run outside the service's main handler: dump
 * and restore through pg_dump and pg_restore run via CommandLine, schema drop, VACUUM, and reading
 * the psql client version. Each call opens its own PostgresDBHandler or single-connection
 * DBHandlerImpl and closes it through try-with-resources. The password reaches the external tools
 * through the PGPASSWORD environment variable. Dump and drop cover the data and code schemas.
 */
package ru.cynelin.start.services.db;

import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.utils.time.StopTimer;

/**
 *
 * Класс работает с дампом и восстановлением базы данных.
 *
 */
public class DumpAndRestoreHelper {
    private static final Logger log = LoggerFactory.getLogger(DumpAndRestoreHelper.class);

    /**
     * Сделать дамп базы данных.
     *
     */
    public static void dumpDatabase(CommandLine cli, DatabaseConfiguration conf, Path dumpFile, Predicate<Void> interrupt) {
        // Pre-check: if the database or its data schema is missing, the method logs and returns
        // without dumping. A connection failure here is only logged, and the dump is still
        // attempted.
        try (PostgresDBHandler postgres = new PostgresDBHandler(conf)) {
            if (!postgres.isDatabaseExist(conf.getDBName())) {
                log.warn("Database {} not exist", conf.getDBName());
                return;
            }
            try (DBHandler start = new DBHandlerImpl(conf.getDBName(), conf.getDBUrl(), conf.getUsername(), conf.getPassword())) {
                if (!start.getJdbcTemplate().queryForObject("SELECT EXISTS(SELECT schema_name FROM information_schema.schemata WHERE schema_name = ?)", Boolean.class, "data")) {
                    log.warn("Database {} not exist", conf.getDBName());
                    return;
                }
            }
        } catch (Exception e) {
            log.warn("Unable to connect to postgres database", e);
        }

        // Produces e.g. "pg_dump -h host -p 5432 -U user -n data -n code -Fc -f /abs/file.dump
        // dbname". -Fc selects the custom archive format that pg_restore reads.
        String pgDump = String.format("%s -h %s -p %s -U %s -n %s -n %s -Fc -f %s %s", "pg_dump", conf.getHost(), conf.getPort(), conf.getUsername(), "data", "code", wrapPathToDump(dumpFile), conf.getDBName());

        try {
            // A CancellationException is rethrown unchanged, so callers can tell a cancellation
            // raised through the interrupt predicate from a failure. Any other exception is
            // wrapped.
            cli.execCommand(pgDump, conf.getBinPath(), 0, log::debug, Collections.singletonMap("PGPASSWORD", conf.getPassword()), interrupt);
        } catch (CancellationException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Невозможно сохранить базу данных", e);
        }
    }

    /**
     * Сделать вакуум бд
     *
     */
    public static void vacuumService(DatabaseConfiguration conf, @NotNull VacuumType... vacuumTypes) {
        StopTimer timer = new StopTimer();
        // The short DBHandlerImpl constructor has auto-commit on. VACUUM needs that because
        // Postgres refuses to run it inside a transaction block.
        try (DBHandler start = new DBHandlerImpl(conf.getDBName(), conf.getDBUrl(), conf.getUsername(), conf.getPassword())) {
            // Enum constant names are joined with commas, so constants FULL and ANALYZE give
            // "VACUUM (FULL, ANALYZE)".
            start.getJdbcTemplate().execute("VACUUM (" + Stream.of(vacuumTypes).map(Enum::name).collect(Collectors.joining(", ")) + ")");
            log.debug("Vacuum service succeed. Executed in {}", timer.getElapsedTimeAsString());
        } catch (Exception e) {
            log.warn("Unable to connect to postgres database. {}.message is '{}'. Executed in {}", e.getClass().getSimpleName(), e.getMessage(), timer.getElapsedTimeAsString());
        }
    }

    /**
     * Восстановить базу данных из дампа
     *
     */
    public static void restoreDatabase(CommandLine cli, DatabaseConfiguration conf, Path dumpFile) {
        // The data and code schemas are dropped while the database itself is kept, or the database
        // is created if absent, so pg_restore always has a target.
        dropDatabase(conf, false);

        // -j passes the processor count as parallel restore jobs, e.g. 8 cores give -j 8. A failed
        // restore is only logged.
        String pgRestore = String.format("%s -h %s -p %s -U %s -j %s -d %s %s", "pg_restore", conf.getHost(),
                conf.getPort(), conf.getUsername(), Runtime.getRuntime().availableProcessors(), conf.getDBName(),
                wrapPathToDump(dumpFile));

        try {
            cli.execCommand(pgRestore, conf.getBinPath(), 0, log::debug,
                    Collections.singletonMap("PGPASSWORD", conf.getPassword()));
        } catch (Exception e) {
            log.warn("Error while restore database", e);
        }
    }

    /**
     * Получение текущей версии базы данных
     *
     * @return Версия базы данных, если она доступна, иначе "Не определено"
     */
    public static String getDBVersion(CommandLine cli, DatabaseConfiguration conf) {
        try {
            // Keeps the text after the last space of the first output line, which is the version
            // number on a line like "psql (PostgreSQL) X.Y". Empty output or any error gives the
            // fallback string.
            return cli.execCommand("psql --version", conf.getBinPath(), 5000, log::debug, Collections.singletonMap("PGPASSWORD", conf.getPassword())).stream().map(s -> StringUtils.substringAfterLast(s, " ")).findFirst().orElse("Не определено");
        } catch (Exception e) {
            log.warn("Error get database version. {}.Message is '{}'", e.getClass().getSimpleName(), e.getMessage());
            return "Не определено";
        }
    }

    /**
     * Грохнуть бд
     *
     */
    public static void dropDatabase(DatabaseConfiguration conf, boolean fullDrop) {
        // The schema-dropping handler is closed before dropConnections, so its own pooled
        // connection is already gone. Exceptions here are not caught and reach the caller.
        try (PostgresDBHandler postgres = new PostgresDBHandler(conf)) {
            if (postgres.isDatabaseExist(conf.getDBName())) {
                try (DBHandler start = new DBHandlerImpl(conf.getDBName(), conf.getDBUrl(), conf.getUsername(), conf.getPassword())) {
                    start.getJdbcTemplate().execute("DROP SCHEMA IF EXISTS data CASCADE");
                    start.getJdbcTemplate().execute("DROP SCHEMA IF EXISTS code CASCADE");
                }
                postgres.dropConnections(conf.getDBName());
                if (fullDrop) {
                    postgres.dropDatabaseIfExists(conf.getDBName());
                }
            } else {
                // When the database is absent it is created, whatever fullDrop says.
                postgres.createDatabase(conf.getDBName());
            }
        }
    }

    /**
     * Для ОС "Windows" оборачиваем путь в двойные кавычки.
     *
     */
    private static String wrapPathToDump(Path dumpFile) {
        String pathDoDump = dumpFile.toAbsolutePath().normalize().toString();
        // The path is made absolute and normalized first, so a relative dump path still resolves
        // against the working directory.
        return SystemUtils.IS_OS_WINDOWS ? "\"" + pathDoDump + "\"" : pathDoDump;
    }
}
