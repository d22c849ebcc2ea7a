/*
 * Prepares the working folder (the develop flag and a config/database.properties with a random
 * database) and picks a free port. Through reflection it sets the host and port in
 * BrowserSettings' private configuration. It finds the GWT policy name and sets system properties,
 * then starts ScenarioLoader.load on a daemon thread. It polls the RPC endpoint until
 * registerClient answers "//OK", then polls until FactoryTestScenario exists. The finally block
 * removes the flag if the test created it, restores or deletes the properties file and drops the
 * database.
 */
package ru.vallera.viki.core;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.settings.BrowserSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.loader.first.factory.FactoryTestScenario;

/**
 * The program's start as VikiLoaderInner joins it (ScenarioLoader.load) on a fresh install, in the test
 * mode of a developer's machine (the "develop" flag keeps the start off the machine's clock and time
 * zone; the browser is an executable that ends at once): the base context and the scenarios load, Jetty
 * serves the UI, the page registers (the GWT RPC call the compiled client sends), and LoaderScenario
 * takes a not activated cash to the factory test. The program's database is this test's own one
 * (config/database.properties of the working folder, put back afterwards).
 */
class ProgramStartTest {

	/**
	 * Fully qualified service interface name, written into the RPC request body.
	 */
	private static final String TRANSFER = "ru.vallera.viki.gwt.server.rpc.transfer.EventTransferService";
	/**
	 * One client reused for every polling request.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void freshInstallGoesToFactoryTest() throws Exception {
		Path develop = Paths.get("develop");
		// The flag is removed afterwards only if this test created it.
		boolean flagMade = !Files.exists(develop);
		if (flagMade) {
			Files.createFile(develop);
		}
		Path database = Paths.get("config", "database.properties");
		// Previous contents are kept so the finally block can put them back; null means the file
		// is deleted instead.
		byte[] savedDatabase = Files.exists(database) ? Files.readAllBytes(database) : null;
		Files.createDirectories(database.getParent());
		Files.writeString(database, "db_name=start_" + UUID.randomUUID().toString().replace("-", "") + "\n");
		DatabaseSettings settings = new DatabaseSettings(database);
		try {
			int port;
			// Binding port 0 lets the OS pick a free port; the socket is closed again so the
			// server can bind it.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// The private settings field is opened by reflection so port and host are set before
			// the program starts.
			Field field = BrowserSettings.class.getDeclaredField("settings");
			field.setAccessible(true);
			SafeConfiguration browser = (SafeConfiguration) field.get(SettingsManager.getSettings(BrowserSettings.class));
			browser.setProperty("port", port);
			browser.setProperty("host", "127.0.0.1");
			// Falls back to the current folder when basedir is not set.
			Path www = Paths.get(System.getProperty("basedir", "."), "target", "www");
			String policy;
			try (Stream<Path> files = Files.list(www.resolve("materialviki"))) {
				// The policy is the .gwt.rpc file whose text mentions TransferSettingsEvent; its
				// base name goes into the payload and into the permutation header, and orElseThrow
				// fails the test if no file matches.
				policy = files.filter(f -> f.toString().endsWith(".gwt.rpc") && read(f).contains("TransferSettingsEvent"))
						.map(f -> f.getFileName().toString().replace(".gwt.rpc", "")).findFirst().orElseThrow();
			}
			System.setProperty("viki.gwt.deploy.path", www.toString());
			System.setProperty("viki.testMode", "true");
			System.setProperty("viki.browser.path", "true");

			Thread start = new Thread(ScenarioLoader::load, "start");
			// Daemon, so a start that never returns does not keep the JVM alive after the test.
			start.setDaemon(true);
			start.start();

			String base = "http://127.0.0.1:" + port + "/";
			String registered = null;
			// Up to 100 attempts, 300 ms apart, while the server refuses; only IOException is
			// retried, and any answer, even an error, ends the loop and is shown by the assertion.
			for (int i = 0; i < 100 && registered == null; i++) {
				try {
					// The body names the module base, the policy, the service interface and
					// registerClient, in the layout the compiled client sends.
					registered = rpc(base, policy, "7|0|4|" + base + "materialviki/|" + policy + "|" + TRANSFER + "|registerClient|1|2|3|4|0|");
				} catch (java.io.IOException e) {
					Thread.sleep(300);
				}
			}
			assertTrue(registered != null && registered.startsWith("//OK"), registered);
			// Waits up to 100 × 300 ms for the loader to reach the factory test; on failure the
			// message shows the current scenario.
			for (int i = 0; i < 100 && !ScenarioExecutionManager.isScenarioExists(FactoryTestScenario.class); i++) {
				Thread.sleep(300);
			}
			assertTrue(ScenarioExecutionManager.isScenarioExists(FactoryTestScenario.class),
					String.valueOf(ScenarioExecutionManager.getCurrentScenario()));
		} finally {
			if (flagMade) {
				Files.deleteIfExists(develop);
			}
			if (savedDatabase != null) {
				Files.write(database, savedDatabase);
			} else {
				Files.deleteIfExists(database);
			}
			// The database is dropped even when the test failed, after its connections are ended.
			try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
				postgres.dropConnections(settings.getDBName());
				postgres.dropDatabaseIfExists(settings.getDBName());
			}
		}
	}

	/**
	 * Wraps IOException because the stream filter's Predicate cannot throw checked exceptions.
	 */
	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/**
	 * Posts to the service under the module base with GWT RPC headers and a 40 s timeout, and
	 * returns the body whatever the status code.
	 */
	private static String rpc(String base, String policy, String payload) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(base + "materialviki/EventTransferService"))
				.timeout(Duration.ofSeconds(40))
				.header("Content-Type", "text/x-gwt-rpc; charset=utf-8")
				.header("X-GWT-Permutation", policy)
				.header("X-GWT-Module-Base", base + "materialviki/")
				.POST(HttpRequest.BodyPublishers.ofString(payload)).build();
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body();
	}
}
