/*
 * Each test writes a fresh database name into a temp database.properties, builds DBServiceImpl on
 * it, and drops that database afterward through PostgresDBHandler. Starting DBServiceImpl creates
 * or upgrades the schema, so the tests start it twice around a change made through the first
 * instance. A marker row must survive a restart, and a lowered stored version must make migrations
 * run and the version be raised again. A dump must bring back a deleted row.
 */
package ru.cynelin.start.services.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;

import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;

/**
 * Runs against the local PostgreSQL server (localhost:5432, user postgres; other values through
 * config/database.properties keys host, port, username, password) in a database of its own.
 */
class DBServiceImplTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;

	@BeforeEach
	void setUp() throws Exception {
		Path properties = dir.resolve("database.properties");
		// The UUID's dashes are removed so the name holds only letters, digits and underscores,
		// which PostgreSQL accepts as an unquoted identifier.
		Files.writeString(properties, "db_name=test_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
	}

	@AfterEach
	void dropDatabase() {
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			// Connections are dropped first, because PostgreSQL refuses to drop a database that
			// others are connected to.
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	/**
	 * The service's handlers do not auto-commit: writes go through the transaction template.
	 */
	private static void write(DBServiceImpl service, String sql, Object... args) {
		service.getHandler().getTransactionTemplate().voidTransaction(() -> service.getHandler().getJdbcTemplate().update(sql, args));
	}

	private DBServiceImpl start() {
		return new DBServiceImpl(new PostgresService(settings), new CommandLineService());
	}

	@Test
	void createsDatabaseWithSchemaAndKeepsItOnNextStart() {
		DBServiceImpl first = start();
		JdbcTemplate jdbc = first.getHandler().getJdbcTemplate();
		assertEquals(StartProductInfo.getInstance().getVersion().toString(), jdbc.queryForObject("SELECT version FROM data.version", String.class));
		write(first, "INSERT INTO migrations (version, name, major_version, minor_version, patch_version) VALUES (?, ?, 0, 0, 1)", "0.0.1", "0.0.1_marker");
		// Closed before the next start; the restart below must find the marker row rather than
		// recreate the schema from scratch.
		first.getHandler().close();

		DBServiceImpl second = start();
		JdbcTemplate jdbc2 = second.getHandler().getJdbcTemplate();
		assertEquals("data, code", jdbc2.queryForObject("SHOW search_path", String.class));
		assertEquals(1, jdbc2.queryForObject("SELECT count(*) FROM migrations WHERE name = '0.0.1_marker'", Integer.class));
		assertEquals(1, jdbc2.queryForObject("SELECT count(*) FROM version", Integer.class));
		second.getHandler().close();
	}

	@Test
	void appliesNewerMigrationsToOlderDatabase() {
		DBServiceImpl first = start();
		// The version row is lowered to 0.9.0, with md5 set to MD5 of 'START 0.9.0'. The next
		// start must then apply 0.9.1_test_migration, leaving test_migration empty, and write back
		// the current product version.
		write(first, "UPDATE version SET version = ?, md5 = MD5('START ' || ?)", "0.9.0", "0.9.0");
		first.getHandler().close();

		DBServiceImpl second = start();
		JdbcTemplate jdbc = second.getHandler().getJdbcTemplate();
		assertEquals(0, jdbc.queryForObject("SELECT count(*) FROM test_migration", Integer.class));
		assertEquals(1, jdbc.queryForObject("SELECT count(*) FROM migrations WHERE name = '0.9.1_test_migration'", Integer.class));
		assertEquals(StartProductInfo.getInstance().getVersion().toString(), jdbc.queryForObject("SELECT version FROM version", String.class));
		second.getHandler().close();
	}

	@Test
	void restoresDump() {
		DBServiceImpl service = start();
		JdbcTemplate jdbc = service.getHandler().getJdbcTemplate();
		write(service, "INSERT INTO migrations (version, name, major_version, minor_version, patch_version) VALUES (?, ?, 0, 0, 1)", "0.0.1", "0.0.1_marker");
		Path dump = dir.resolve("start.dump");
		// The dump is taken after the marker insert, with v -> false as the predicate, so
		// restoring it must bring back the row deleted next.
		service.dumpDatabase(dump, v -> false);
		write(service, "DELETE FROM migrations");
		service.getHandler().close();

		// Restored after the handler is closed; a new DBHandlerImpl then checks the table under
		// its full data schema name.
		service.restoreDatabase(dump);
		try (DBHandler handler = new DBHandlerImpl(settings.getDBName(), settings.getDBUrl(), settings.getUsername(), settings.getPassword())) {
			assertEquals(1, handler.getJdbcTemplate().queryForObject("SELECT count(*) FROM data.migrations WHERE name = '0.0.1_marker'", Integer.class));
		}
	}
}
