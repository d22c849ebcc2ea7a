package ru.cynelin.start.services.db;

import java.nio.file.Path;
import java.util.function.Predicate;

/**
 * Access to the cash database: preparation (creation, schema, migrations), connection handler,
 * dump/restore and maintenance.
 */
public interface DBService {
	void prepareDatabase(PostgresService postgresService);

	DBHandler getHandler();

	void dumpDatabase(Path dumpFile, Predicate<Void> interrupt);

	void restoreDatabase(Path dumpFile);

	void dropDatabase(boolean fullDrop);

	void setPort(int port);

	void doVacuumService(VacuumType... vacuumTypes);
}
