/*
 * Brings the database schema up to date with the SQL files that MigrationCollector provides,
 * recording progress through MigrationsDAO. migrateSchema sorts the files by Migration and fetches
 * the applied names at or above the smallest available one. It then handles the rest in order,
 * either executing and recording each or, for markAsMigrated, only recording it. The first failure
 * is logged with its script and rethrown, which stops the remaining migrations. executeScripts
 * instead runs the same files in path order without tracking, then moves each into a dated
 * importdata folder.
 */
package ru.cynelin.start.services.db.migration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class DataSchemaUpdater {
    private static final Logger log = LoggerFactory.getLogger(DataSchemaUpdater.class);
    private final MigrationsDAO dao;
    private final MigrationCollector migrationCollector;

    public DataSchemaUpdater(MigrationsDAO dao, MigrationCollector migrationCollector) {
        this.dao = dao;
        this.migrationCollector = migrationCollector;
    }

    public void migrateSchema() {
        migrateSchema(false);
    }

    public void markAsMigrated() {
        migrateSchema(true);
    }

    /**
     * Выполнить произвольные скрипты в порядке путей к файлам, не отслеживая обработанные скрипты,
     * и перенести их в архив importdata
     */
    @SuppressWarnings("unused")
    public void executeScripts() {
        // Computed once per call, so every script from one run lands in the same
        // ../importdata/<date> folder.
        Path importdata = Paths.get("..", "importdata", Now.localDate().format(Pattern.YYYYMMDD.formatter()));
        migrationCollector.getAvailableMigrations().stream()
                .sorted(Comparator.comparing(m -> m.getSqlFile().getPath()))
                .map(MigrationFile::getSqlFile)
                .forEach(sqlFile -> {
                    // A failing script is only logged; the loop continues, and the file is still
                    // moved to the archive below.
                    try {
                        log.debug("Try to apply script «{}»", sqlFile.getFileName());
                        dao.applyScript(sqlFile.getOrReadContent());
                    } catch (Exception e) {
                        log.error("Unable to apply script «{}» with content:\n{}", sqlFile.getFileName(), sqlFile.getOrReadContent(), e);
                    }
                    try {
                        if (!Files.exists(importdata)) {
                            Files.createDirectories(importdata);
                        }
                        // REPLACE_EXISTING overwrites a same-named script already archived in that
                        // day's folder.
                        Files.move(sqlFile.getPath(), importdata.resolve(sqlFile.getFileName()), StandardCopyOption.REPLACE_EXISTING);
                        log.debug("Script «{}» has applied successfully and moved to archive", sqlFile.getFileName());
                    } catch (Exception e) {
                        // If the move fails, the source file is deleted anyway so it does not stay
                        // where it was found.
                        FileUtils.deleteQuietly(sqlFile.getFile());
                        log.warn("Unable to move script «{}» to archive", sqlFile.getFileName(), e);
                    }
                });
    }

    private void migrateSchema(boolean justMarkAsUpdated) {
        // Sorting uses Migration's own ordering, which sets both the minimum taken below and the
        // order of application.
        List<MigrationFile> availableMigrations = migrationCollector.getAvailableMigrations().stream()
                .sorted(Comparator.comparing(MigrationFile::getMigration))
                .collect(Collectors.toList());
        if (availableMigrations.isEmpty()) {
            log.debug("No available migrations");
            return;
        }
        log.debug("All available migrations: {}", availableMigrations);
        // The smallest available migration bounds the query to applied rows whose version is at or
        // above it.
        Migration minMigration = availableMigrations.get(0).getMigration();
        List<Migration> alreadyAppliedMigrations = dao.getAppliedMigrations(minMigration);
        List<MigrationFile> migrationsToApply = availableMigrations.stream()
                .filter(mf -> !alreadyAppliedMigrations.contains(mf.getMigration()))
                .collect(Collectors.toList());
        if (migrationsToApply.isEmpty()) {
            log.debug("All available migrations already applied");
            return;
        }
        log.debug("Migrations to apply: {}", migrationsToApply);
        migrationsToApply.forEach(mf -> {
            try {
                if (justMarkAsUpdated) {
                    log.debug("Just marking migration as applied {}", mf);
                    dao.markMigrationAsProcessed(mf.getMigration());
                } else {
                    log.debug("Applying migration {}", mf);
                    dao.applyMigration(mf);
                }
            } catch (Exception e) {
                log.error("Unable to apply migration {} with content:\n{}", mf.getMigration(), mf.getSqlFile().getOrReadContent(), e);
                // Rethrowing from the lambda ends forEach, so later migrations are skipped while
                // earlier ones stay recorded.
                throw e;
            }
        });
        log.debug("All migrations applied");
    }
}
