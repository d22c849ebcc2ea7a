/*
 * Lets the user restore the database from a backup file or recreate it, then does the chosen work
 * behind a spinner and offers a restart. executeSynced stores the path and shows one of two
 * confirmation dialogs, whose callbacks are completeScenario for cancel and restoreDB or
 * recreateDatabase for confirm. init receives DBService and PostgresService through callbacks, so
 * both must have arrived before either action runs. Any failure becomes an error dialog that
 * completes the scenario, and success leads to a soft restart.
 */
package ru.vallera.viki.touch.scenarios.recovery;

import static ru.vallera.viki.lang.V.L;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.TimeZone;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.core.scenarios.recovery.RestoreDBScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsRecovery;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.EmbeddedPostgres;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.DatabaseCreator;
import ru.cynelin.utils.DebugUtils;

public class RestoreDBScenarioImpl implements RestoreDBScenario
{
	@UI
	private DialogManager dialogManager;
	@Use
	private ShutdownScenario shutdownScenario;
	
	private DBService dbService;
	private SpinnerEntity spinner;
	private PostgresService postgresService;
	/**
	 * Saved by executeSynced so the restoreDB callback can use it once the user confirms.
	 */
	private Path dbBackupFilePath;
	private DatabaseSettings databaseSettings;

	@Override
	public void init()
	{
		VikiBundleManager.getBeanWhenAvailable(DBService.class, obj -> dbService = obj);
		VikiBundleManager.getBeanWhenAvailable(PostgresService.class, obj -> postgresService = obj);
		databaseSettings = new DatabaseSettings();
	}

	@Override
	public void executeSynced(Path dbBackupFilePath)
	{
		this.dbBackupFilePath = dbBackupFilePath;
		try
		{
			// A null path or a missing file falls through to the recreate prompt instead of the
			// restore prompt.
			if (this.dbBackupFilePath != null && Files.exists(this.dbBackupFilePath))
			{
			dialogManager.showDialog(DialogsRecovery.alertNeedRestoreDB(DatabaseCreator.getFileTime(this.dbBackupFilePath),
					this::completeScenario, this::restoreDB));
			}
			else
			{
				dialogManager.showDialog(DialogsRecovery.recreateDBRequest(this::completeScenario, this::recreateDatabase));
			}
		}
		catch (Exception e)
		{
			// Covers failures from reading the backup file time or from building the dialog.
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(L("RecoveryMode.RestoreDatabase.Error"), e.getMessage(), this::completeScenario));
		}
	}

	/**
	 * In standalone mode without a standalone database, an embedded Postgres under ../postgres is
	 * rebuilt: the DB is dropped, then started, and the started port is handed to dbService.
	 * Otherwise dbService drops and prepares the database.
	 */
	private void recreateDB() throws IOException
	{
		showSpinner(L("RecoveryMode.RecreateDatabase.InProgress"));
		if (StartProductInfo.getInstance().isStandalone() && !databaseSettings.isUseStandaloneDB())
		{
			DatabaseSettings dbConfig = new DatabaseSettings();
			// In develop mode the embedded server gets a fixed 30000 startup timeout instead of
			// the stored one.
			if (DebugUtils.isDevelopMode())
				dbConfig.setStartupTimeout(30000);
			// The server timezone follows the JVM default zone so it matches the host clock.
			EmbeddedPostgres postgres = EmbeddedPostgres.builder().setPostgresPath(Paths.get("..", "postgres"))
					.setServerConfig("timezone", TimeZone.getDefault().getID())
					.setStartupTimeout(dbConfig.getStartupTimeout())
					.build();
			dbConfig.setBinPath(postgres.getBinDirectory());
			dbConfig.setPort(postgres.getPort());
			postgres.dropDB()
					.start(dbService::setPort);
		}
		else
		{
			dbService.dropDatabase(false);
			dbService.prepareDatabase(postgresService);
		}
	}

	private void recreateDatabase()
	{
		try
		{
			recreateDB();
			dialogManager.showDialog(DialogsCommons.successRestartNeeded(L("RecoveryMode.RecreateDatabase.Restore.Complete"), this::shutdown, null));
		}
		catch (Exception e)
		{
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(L("RecoveryMode.RecreateDatabase.Error"), e.getMessage(), this::completeScenario));
		}
	}

	private void restoreDB()
	{
		try
		{
			if (StartProductInfo.getInstance().isStandalone() && !databaseSettings.isUseStandaloneDB())
			{
				// In the embedded case the database is rebuilt before the restore; the spinner
				// then keeps its dialog and only changes its text.
				recreateDB();
			}
			showSpinner(L("RecoveryMode.RestoreDatabase.InProgress"));
			dbService.restoreDatabase(dbBackupFilePath);
			// The restart dialog calls shutdown on confirm and has no second action.
			dialogManager.showDialog(DialogsCommons.successRestartNeeded(L("RecoveryMode.RestoreDatabase.Restore.Complete"), this::shutdown, null));
		}
		catch (Exception e)
		{
			dialogManager.showDialog(DialogsCommons.getErrorGotItBad(L("RecoveryMode.RestoreDatabase.Error"), e.getMessage(), this::completeScenario));
		}
	}

	@Override
	public void completeScenarioVoidResult()
	{
		RestoreDBScenario.super.completeScenarioVoidResult();
		// Clearing the spinner makes the next run create and show a fresh one instead of
		// relabeling a closed one.
		spinner = null;
	}

	private void showSpinner(String message)
	{
		// The first call creates and shows the spinner; later calls only update its text, so a
		// restore that first recreates shows a single spinner.
		if (spinner == null)
		{
			spinner = new SpinnerEntity(new TextInfo(message));
			dialogManager.showSpinner(spinner);
		}
		else
			spinner.setText(message);
	}

	private void shutdown()
	{
		// Restarts with the RECOVERY_MODE exit reason so the new state of the database takes
		// effect.
		shutdownScenario.softRestartNow(ExitReason.RECOVERY_MODE);
	}
}
