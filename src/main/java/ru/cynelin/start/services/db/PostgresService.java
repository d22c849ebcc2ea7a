package ru.cynelin.start.services.db;

import java.nio.file.Paths;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.db.init.PostgresDBHandler;

/**
 * The local PostgreSQL server of the cash: a standalone install runs its own embedded server (../postgres)
 * unless the settings name another server; otherwise the configured server is waited for.
 */
public class PostgresService {
	private static final Logger log = LoggerFactory.getLogger(PostgresService.class);
	private final DatabaseSettings settings;
	private Exception lastException;
	private Long startUpDuration;

	public PostgresService(DatabaseSettings settings) {
		this.settings = settings;
	}

	public void start() {
		long started = System.currentTimeMillis();
		try {
			if (StartProductInfo.getInstance().isStandalone() && !settings.isUseStandaloneDB()) {
				EmbeddedPostgres postgres = EmbeddedPostgres.builder().setPostgresPath(Paths.get("..", "postgres"))
						.setServerConfig("timezone", TimeZone.getDefault().getID())
						.setStartupTimeout(settings.getStartupTimeout())
						.build();
				settings.setBinPath(postgres.getBinDirectory());
				postgres.start(settings::setPort);
			} else {
				waitForServer(started + settings.getStartupTimeout());
			}
			lastException = null;
			startUpDuration = System.currentTimeMillis() - started;
			log.info("PostgreSQL is available on port {} in {} ms", settings.getPort(), startUpDuration);
		} catch (Exception e) {
			lastException = e;
			log.error("Unable to start PostgreSQL", e);
		}
	}

	private void waitForServer(long deadline) throws InterruptedException {
		while (true) {
			try (PostgresDBHandler ignore = new PostgresDBHandler(settings)) {
				return;
			} catch (RuntimeException e) {
				if (System.currentTimeMillis() > deadline) {
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	public DatabaseConfiguration getConfiguration() {
		return settings;
	}

	/**
	 * The failure of the last start, null when it succeeded or was not tried.
	 */
	public Exception getLastException() {
		return lastException;
	}

	public Long getStartUpDuration() {
		return startUpDuration;
	}
}
