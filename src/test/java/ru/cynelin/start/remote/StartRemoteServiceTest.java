/*
 * Builds a StartRemoteService with a real command-line service and a DBServiceImpl on a database
 * named uniquely for this run. It publishes the service through RMI on a free port and calls it
 * only through the stub looked up from the registry. ScenarioLoader's private state is replaced by
 * reflection so that ListeningMode resolves to the Listening instance, which records each barcode
 * it gets. The database is dropped after all tests.
 */
package ru.cynelin.start.remote;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.commandline.RemoteCommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.TestSettings;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.ScenarioLoader;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.BarcodeEventListener;

/**
 * Remote control of the cash in test mode: StartRemoteService published over RMI on 127.0.0.1 (the port is
 * TestSettings' remotePort) and called as the remote test client calls it. A scanned barcode reaches the
 * current scenario through EventManager; a query the database refuses comes back as a RemoteException.
 */
class StartRemoteServiceTest {

	/**
	 * A mode interface of its own gives switchMode a key that only this test maps.
	 */
	interface ListeningMode extends ModeScenario {
	}

	/**
	 * Only the barcode-carrying eventBarcode records anything; the no-argument variant is left
	 * empty because the test checks only the value passed.
	 */
	static class Listening implements ListeningMode, BarcodeEventListener {
		/**
		 * The barcode may be added from an RMI or event thread while the test thread polls, hence
		 * a thread-safe list.
		 */
		final List<String> barcodes = new CopyOnWriteArrayList<>();

		@Override
		public void eventBarcode() {
		}

		@Override
		public void eventBarcode(String barcode) {
			barcodes.add(barcode);
		}
	}

	@TempDir
	static Path dir;
	static DatabaseSettings settings;
	static StartRemote remote;
	static final Listening mode = new Listening();

	@BeforeAll
	@SuppressWarnings("rawtypes")
	static void startRemote() throws Exception {
		// The instance field is read with get(null), so it is static. Its scenarios field is set
		// to an already completed future, so anything that waits on it gets the one-entry map at
		// once.
		Field instance = ScenarioLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		Field scenarios = ScenarioLoader.class.getDeclaredField("scenarios");
		scenarios.setAccessible(true);
		scenarios.set(instance.get(null), CompletableFuture.completedFuture(Map.<Class, Object>of(ListeningMode.class, mode)));

		Path properties = dir.resolve("database.properties");
		// A UUID with its dashes removed gives a database name of letters, digits and underscores,
		// so separate runs never share a database.
		Files.writeString(properties, "db_name=remote_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);

		int port;
		// Port 0 lets the operating system pick a free port. The socket is closed at once so that
		// the RMI registry can bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		// StartRemoteService reads remotePort from TestSettings, so this must be set before
		// start().
		SettingsManager.getSettings(TestSettings.class).getConfig().setProperty("remotePort", port);
		new StartRemoteService(new RemoteCommandLineService(), null, null, null,
				new DBServiceImpl(new PostgresService(settings), new CommandLineService()), null, null).start();
		// The lookup name must match the name start() binds the service under.
		remote = (StartRemote) LocateRegistry.getRegistry("127.0.0.1", port).lookup("StartRemote");
	}

	@AfterAll
	static void dropDatabase() {
		// dropConnections comes first because PostgreSQL will not drop a database that still has
		// open sessions.
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void scannedBarcodeReachesTheCurrentScenario() throws Exception {
		// Switching mode first makes the Listening instance the current scenario that the barcode
		// event goes to.
		ScenarioExecutionManager.switchMode(ListeningMode.class);

		remote.scan("4601234567893");

		// The barcode may arrive after scan returns, so this polls for at most 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && mode.barcodes.isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("4601234567893"), mode.barcodes);
	}

	@Test
	void refusedQueryComesBackAsRemoteException() {
		// The query fails inside the database, and the error text naming the table must survive
		// the trip back to the client.
		RemoteException e = assertThrows(RemoteException.class, () -> remote.runQuery("SELECT * FROM no_such_table"));
		assertTrue(e.getMessage().contains("no_such_table"), e.getMessage());
	}
}
