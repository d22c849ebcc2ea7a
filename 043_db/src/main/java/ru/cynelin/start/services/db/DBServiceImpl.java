/*
 * Prepares the application database when the service is constructed, then hands out a handler for
 * it. The private constructor stores the settings and a factory that turns them into a DBHandler,
 * then runs prepareDatabase. That method connects, creating or recreating the database when
 * needed, and then, in one transaction, initializes schemas, compares the stored version with the
 * product version, migrates and runs scripts. Only after that does it set databasePrepared.
 * getHandler refuses to work until the flag is set. Dump, restore, drop, vacuum and client-version
 * calls delegate to DumpAndRestoreHelper with the same settings object.
 */
package ru.cynelin.start.services.db;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import ru.cynelin.start.ProductInfo;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.db.init.DatabaseCreator;
import ru.cynelin.start.services.db.init.InitializationResult;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.cynelin.start.services.db.init.SchemaInitializer;
import ru.cynelin.start.services.db.migration.DataSchemaUpdater;
import ru.cynelin.start.services.db.migration.MigrationCollector;
import ru.cynelin.start.services.db.migration.MigrationsDAO;
import ru.cynelin.start.services.db.migration.ScriptsCollector;

/**
 *
 * Сервис по работе с базой данных. Необходимо вызвать метод prepareDatabase, чтобы данные были проинициализированы, настроены и начали перансить версии. После чего можно работать с методом getHandler, чтобы получить работу с подключением.
 *
 */
@Service
public class DBServiceImpl implements DBService {
    private static final Logger log = LoggerFactory.getLogger(DBServiceImpl.class);
    /**
     * The path is relative, so it resolves against the working directory. If the file exists at
     * startup, it is deleted and the database is fully dropped and recreated once.
     */
    private static final Path DROP_DB_FLAG = Paths.get("drop_db_flag");

    private final DatabaseConfiguration dbSettings;
    private final Function<DatabaseConfiguration, DBHandler> handlerSupplier;

    private final CommandLine cli;
    private DBHandler handler;

    /**
     * Becomes true only after the whole prepare transaction finishes without an exception. It
     * guards both repeated prepareDatabase calls and getHandler.
     */
    private boolean databasePrepared = false;

    public DBServiceImpl(PostgresService postgresService, CommandLine cli,
                         int minPoolSize, int maxPoolSize) {
        // Both public constructors build handlers with auto-commit off. This one takes pool sizes
        // from its arguments; the next one takes them from the configuration.
        this(postgresService, cli, params -> new DBHandlerImpl(params.getDBName(), params.getDBUrl(),
                params.getUsername(), params.getPassword(), minPoolSize,
                maxPoolSize, false));
    }

    public DBServiceImpl(PostgresService postgresService, CommandLine cli) {
        this(postgresService, cli, (params -> new DBHandlerImpl(params.getDBName(), params.getDBUrl(),
                params.getUsername(), params.getPassword(), params.getMinPoolSize(),
                params.getMaxPoolSize(), false)));
    }

    private DBServiceImpl(PostgresService postgresService, CommandLine cli,
                          Function<DatabaseConfiguration, DBHandler> handlerSupplier) {

        dbSettings = postgresService.getConfiguration();
        this.cli = cli;
        this.handlerSupplier = handlerSupplier;

        try {
            // A failure is only logged, so the bean still exists. getHandler then throws "Database
            // not yet prepared" until a later prepareDatabase call succeeds.
            prepareDatabase(postgresService);
        } catch (Exception e) {
            log.warn("Can't prepare database", e);
        }
    }

    /**
     * Превариательная работа с базой для возможности дальнейнейшей работы с ней
     *
     */
    public void prepareDatabase(PostgresService postgresService) {
        if (databasePrepared) {
            log.debug("Database already prepared");
            return;
        }

        DatabaseCreator databaseCreator = new DatabaseCreator(dbSettings.getDBName(),
                () -> new PostgresDBHandler(dbSettings),
                postgresService::getLastException);

        ConnectionResult connectionResult = connectToDatabase(databaseCreator);

        // This handler stays open for the life of the service and is the one getHandler returns.
        // The ConnectionResult only serves to carry it here.
        handler = connectionResult.getHandler();
        ProductInfo productInfo = StartProductInfo.getInstance();
        DBResourceLoader resourceLoader = new DBResourceLoader(productInfo.getProduct());
        SchemaInitializer initializer = new SchemaInitializer(handler, resourceLoader);

        // Schema setup, the version write, migrations and scripts all run in one transaction on
        // the handler's pool. A runtime exception rolls back what was done inside it and leaves
        // databasePrepared false.
        handler.getTransactionTemplate().voidTransaction(() -> {
            InitializationResult initResult = initializer.initAll();
            // VersionHandler reads the stored version when it is constructed. It is created after
            // initAll inside the same transaction, so it sees tables initAll just created.
            VersionHandler versionHandler = new VersionHandler(handler, productInfo.getVersion());

            // Branches: freshly initialized data gets the product version written and, for a
            // pre-release, its migrations marked as applied. Otherwise, when needCheckUpdates says
            // so (product newer, or the same pre-release), migrations run, code is initialized if
            // not already, and the version is rewritten. An equal release version skips both
            // steps.
            if (initResult.isDataInitialized()) {
                versionHandler.initDBVersion();
                markDataSchemaAsMigrated(resourceLoader, versionHandler);

            } else if (versionHandler.needCheckUpdates()) {
                updateDataSchema(resourceLoader, versionHandler);
                if (!initResult.isCodeInitialized()) {
                    initializer.initCode();
                }
                versionHandler.initDBVersion();
            }
            // Scripts run on every successful prepare, whichever branch was taken above.
            executeScripts();
        });
        databasePrepared = true;
    }

    private void markDataSchemaAsMigrated(DBResourceLoader resourceLoader, VersionHandler versionHandler) {
        // Only a pre-release database version gets its bundled migrations recorded as already
        // applied, without running them.
        if (versionHandler.getDBVersion().isPreRelease()) {
            DataSchemaUpdater dataSchemaUpdater = new DataSchemaUpdater(new MigrationsDAO(handler),
                    new MigrationCollector(resourceLoader.getMigrationsPath(),
                            versionHandler.getDBVersion()));
            dataSchemaUpdater.markAsMigrated();
        }
    }

    private void updateDataSchema(DBResourceLoader resourceLoader, VersionHandler versionHandler) {
        DataSchemaUpdater dataSchemaUpdater = new DataSchemaUpdater(new MigrationsDAO(handler),
                new MigrationCollector(resourceLoader.getMigrationsPath(), versionHandler.getDBVersion()));
        dataSchemaUpdater.migrateSchema();
    }

    private void executeScripts() {
        DataSchemaUpdater dataSchemaUpdater = new DataSchemaUpdater(new MigrationsDAO(handler),
                new ScriptsCollector());
        dataSchemaUpdater.executeScripts();
    }

    /**
     * A present flag file is deleted, the database is fully dropped, and an IllegalStateException
     * is thrown on purpose to reach the creation branch. A failed connect from tryToConnect throws
     * the same type and takes the same path. If createDatabaseIfNotExist returns false, the
     * original exception propagates.
     */
    private ConnectionResult connectToDatabase(DatabaseCreator databaseCreator) {
        try {
            if (Files.deleteIfExists(DROP_DB_FLAG)) {
                dropDatabase(true);
                throw new IllegalStateException("Need to create Database");
            }
            return ConnectionResult.alreadyExist(tryToConnect());
        } catch (IllegalStateException e) {
            // try to create database
            if (databaseCreator.createDatabaseIfNotExist()) {
                return ConnectionResult.justCreated(tryToConnect());
            }
            throw e;

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Выполним подключение к БД
     *
     * @return DBHandler
     */
    private DBHandler tryToConnect() {
        // Any exception from the factory is turned into an IllegalStateException, which is the
        // type connectToDatabase catches to attempt creation.
        try {
            return handlerSupplier.apply(dbSettings);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to connect to database " + dbSettings.getDBName(), e);
        }
    }

    public DBHandler getHandler() {
        checkDatabasePrepared();
        return handler;
    }

    private void checkDatabasePrepared() {
        if (!databasePrepared) {
            throw new IllegalStateException("Database not yet prepared");
        }
    }

    public boolean isPostgresAvailable() {
        // Availability is tested by opening and immediately closing a PostgresDBHandler. Any
        // exception is logged and reported as false.
        try (PostgresDBHandler ignore = new PostgresDBHandler(dbSettings)) {
            return true;
        } catch (Exception e) {
            log.error("Unable to connect to postgres database", e);
            return false;
        }
    }

    /**
     * Сделать дамп базы данных.
     *
     */
    public void dumpDatabase(Path dumpFile, Predicate<Void> interrupt) {
        DumpAndRestoreHelper.dumpDatabase(cli, dbSettings, dumpFile, interrupt);
    }

    /**
     * Восстановить базу данных из дампа
     *
     */
    public void restoreDatabase(Path dumpFile) {
        DumpAndRestoreHelper.restoreDatabase(cli, dbSettings, dumpFile);
    }

    /**
     * Грохнуть бд
     *
     */
    public void dropDatabase(boolean fullDrop) {
        DumpAndRestoreHelper.dropDatabase(dbSettings, fullDrop);
    }

    /**
     * This changes the shared configuration object, so it affects every later call that reads
     * dbSettings.
     */
    public void setPort(int port) {
        dbSettings.setPort(port);
    }


    public DatabaseConfiguration getConfiguration() {
        return dbSettings;
    }

    /**
     * Получение текущей версии базы данных
     *
     * @return Версия базы данных, если она доступна, иначе "Не определено"
     */
    public String getDBVersion() {
        return DumpAndRestoreHelper.getDBVersion(cli, dbSettings);
    }

    public void doVacuumService(VacuumType... vacuumTypes) {
        // Thread.interrupted also clears the interrupt flag. An interrupted thread skips the
        // vacuum and continues with its flag cleared.
        if (!Thread.interrupted()) {
            DumpAndRestoreHelper.vacuumService(dbSettings, vacuumTypes);
        }
    }
}
