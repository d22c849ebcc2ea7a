package ru.vallera.viki.gwt.launcher;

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
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import ru.cynelin.start.configuration.SafeConfiguration;
import ru.vallera.pos.settings.BrowserSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.gwt.entities.loader.LoaderEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;

/**
 * The launcher as the program starts it (test mode; the browser is an executable that ends at once):
 * Jetty on 127.0.0.1 serves the host page; the page's registration for events (a GWT RPC call, as the
 * compiled client sends it) answers and tells the program the UI is ready; what the program then shows
 * comes back to the page in its event poll, and so do later changes of its properties.
 */
class VikiGwtLauncherTest {

	private static final String TRANSFER = "ru.vallera.viki.gwt.server.rpc.transfer.EventTransferService";
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@AfterAll
	static void clearProperties() {
		System.clearProperty("viki.gwt.deploy.path");
		System.clearProperty("viki.testMode");
		System.clearProperty("viki.browser.path");
	}

	@Test
	void servesPageAnswersRpcAndCarriesEventsToThePage() throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Field field = BrowserSettings.class.getDeclaredField("settings");
		field.setAccessible(true);
		SafeConfiguration browser = (SafeConfiguration) field.get(SettingsManager.getSettings(BrowserSettings.class));
		browser.setProperty("port", port);
		browser.setProperty("host", "127.0.0.1");
		// The GWT compile of the build puts the client and its RPC serialization policies there.
		Path www = Paths.get(System.getProperty("viki.gwt.deploy.path", Paths.get(System.getProperty("basedir", "."), "target", "www").toString()));
		String policy;
		try (Stream<Path> files = Files.list(www.resolve("materialviki"))) {
			policy = files.filter(f -> f.toString().endsWith(".gwt.rpc") && read(f).contains("TransferSettingsEvent"))
					.map(f -> f.getFileName().toString().replace(".gwt.rpc", "")).findFirst().orElseThrow();
		}
		System.setProperty("viki.gwt.deploy.path", www.toString());
		System.setProperty("viki.testMode", "true");
		System.setProperty("viki.browser.path", "true");

		CompletableFuture<GwtUIManager> ready = new CompletableFuture<>();
		Thread launcher = new Thread(() -> VikiGwtLauncher.launch(new LauncherUIInfo(1024, 768, false, true, false),
				ready::complete, ready::completeExceptionally), "launcher");
		launcher.setDaemon(true);
		launcher.start();

		String base = "http://127.0.0.1:" + port + "/";
		String page = null;
		for (int i = 0; i < 100 && page == null; i++) {
			try {
				page = HTTP.send(HttpRequest.newBuilder(URI.create(base)).build(), HttpResponse.BodyHandlers.ofString()).body();
			} catch (java.io.IOException e) {
				Thread.sleep(300);
			}
		}
		assertTrue(page != null && page.contains("materialviki/materialviki.nocache.js"), String.valueOf(page));

		String registered = rpc(base, policy, "7|0|4|" + base + "materialviki/|" + policy + "|" + TRANSFER + "|registerClient|1|2|3|4|0|");
		assertTrue(registered.startsWith("//OK"), registered);
		GwtUIManager manager = ready.get(30, TimeUnit.SECONDS);

		LoaderEntity loader = new LoaderEntity("Loading");
		manager.getLoaderPlaceManager().showLoader(loader);
		String poll = "7|0|5|" + base + "materialviki/|" + policy + "|" + TRANSFER + "|poll|java.lang.Integer/3438268394|1|2|3|4|1|5|5|1|";
		String events = rpc(base, policy, poll);
		assertTrue(events.startsWith("//OK") && events.contains("LoaderTask"), events);

		// A later change of a shown property reaches the page's poll as the property's browser copy.
		loader.setPercent(42);
		String changes = rpc(base, policy, poll);
		assertTrue(changes.startsWith("//OK") && changes.contains("VikiClientProperty"), changes);
	}

	private static String read(Path file) {
		try {
			return Files.readString(file);
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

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
