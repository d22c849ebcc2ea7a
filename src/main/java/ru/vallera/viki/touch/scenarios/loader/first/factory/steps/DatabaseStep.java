/*
 * Factory step that checks the Postgres service for a stored error and then has DBService prepare
 * the database on it. The StepResult passes through unchanged.
 */
package ru.vallera.viki.touch.scenarios.loader.first.factory.steps;

import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.PostgresService;

/**
 * Starts the database server and creates the program's database.
 */
public class DatabaseStep extends AbstractStep {

	public DatabaseStep() {
		super("База данных");
	}

	@Override
	public StepResult subAction(StepResult result) {
		PostgresService postgres = VikiBundleManager.getBean(PostgresService.class);
		// A remembered start failure is rethrown, so prepareDatabase is never attempted.
		if (postgres.getLastException() != null) {
			throw new RuntimeException(postgres.getLastException());
		}
		VikiBundleManager.getBean(DBService.class).prepareDatabase(postgres);
		return result;
	}
}
