/*
 * Runs RemoteRutoken and RutokenService in a second JVM whose working directory is a temp folder.
 * The test creates a key store with keytool and a config/rutoken.properties that points both the
 * server port and the remote host port at one free port, then launches this class's main. job
 * builds the server over a mocked FiscalPrinter and waits until that port accepts connections. It
 * then makes client calls and prints each outcome as a text line through error, and the test looks
 * for the expected lines in the output. The mocked printer's licence state follows an
 * AtomicBoolean, so flipping it between calls changes what the server answers.
 */
package ru.cynelin.rutoken.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.RutokenSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;
import ru.cynelin.rutoken.client.RutokenService;
import ru.cynelin.start.services.commandline.CommandLineService;

/**
 * A cash without a Rutoken asks the master cash's Rutoken server (RemoteRutoken, HTTPS with basic
 * authentication) through RutokenService: the server has no token library (no token driver here), so
 * info, sign and decrypt come back with the token's error; a cash whose fiscal printer has no active
 * licence is refused; a wrong password is unauthorized. Runs in its own JVM in a temp folder, which
 * holds the settings, the server's key store and the trust store of the client.
 */
class RemoteRutokenTest {

	private static final String STORE_PASSWORD = "<keystore-password>";

	public static void main(String[] args) {
		try {
			// The free port chosen by the parent arrives as the only argument.
			job(Integer.parseInt(args[0]));
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void job(int port) throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(CommandLineService.class, () -> new CommandLineService());
		// The context must be refreshed before it is handed to ApplicationBaseContextProvider,
		// because a GenericApplicationContext gives out no beans until refresh.
		context.refresh();
		new ApplicationBaseContextProvider().setApplicationContext(context);
		AtomicBoolean licensed = new AtomicBoolean();
		FiscalPrinter printer = Mockito.mock(FiscalPrinter.class);
		Mockito.when(printer.isAvailable()).thenReturn(true);
		// The answer is computed on each call, so the licence state reported for the argument 12
		// follows the flag at that moment.
		Mockito.when(printer.getLicenseState(12)).thenAnswer(i -> new LicenseState(12, licensed.get(), false));

		new RemoteRutoken(printer);
		// Makes up to 50 attempts 100 ms apart, about five seconds, for the server to start
		// listening, and closes each probe connection at once.
		for (int i = 0; i < 50; i++) {
			try (Socket ignored = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		RutokenService client = new RutokenService();
		System.out.println("info=" + error(() -> client.getRutokenInfo()));
		System.out.println("unlicensed=" + error(() -> client.sign("data".getBytes(), true, false, false)));
		// Licensing the printer lets sign get past the licence check, and it then fails on loading
		// the token library instead.
		licensed.set(true);
		System.out.println("sign=" + error(() -> client.sign("data".getBytes(), true, false, false)));
		System.out.println("decrypt=" + error(() -> client.decrypt("data".getBytes())));
		// Changes the client's password in the shared settings, so the next call is sent with
		// credentials the server rejects.
		SettingsManager.getSettings(RutokenSettings.class).getConfig().setProperty("remoteUserPassword", "wrong");
		System.out.println("wrongPassword=" + error(() -> client.getRutokenInfo()));
	}

	private static String error(Callable<?> call) {
		try {
			// Returns a line the parent can match either way: 'answered' plus the result, or the
			// exception's simple name and message.
			return "answered " + call.call();
		} catch (Exception e) {
			return e.getClass().getSimpleName() + ": " + e.getMessage();
		}
	}

	@Test
	void remoteRutokenWithoutTokenLibrary(@TempDir Path dir) throws Exception {
		int port;
		// The socket only picks a free port and is closed again, so that the server in the child
		// JVM can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path keyStore = dir.resolve("cynelin.jks");
		Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-alias", "cynelin", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "san=ip:127.0.0.1",
				"-validity", "2", "-storetype", "JKS", "-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
				.redirectErrorStream(true).start();
		assertEquals(0, keytool.waitFor(), new String(keytool.getInputStream().readAllBytes()));
		Files.createDirectories(dir.resolve("config"));
		Files.writeString(dir.resolve("config/rutoken.properties"), "masterPosPort=" + port + "\nmasterPosUserName=cash\nmasterPosPassword=secret\n"
				+ "remoteRutokenHost=127.0.0.1\nremoteRutokenPort=" + port + "\nremoteUserName=cash\nremoteUserPassword=secret\n"
				+ "certificateSerialNumber=01\npinRutoken=12345678\n");

		// The same key store file is passed as the child's trust store, so the client trusts the
		// certificate that keytool generated for the server.
		String out = run(dir, port, keyStore);
		assertTrue(out.contains("info=RutokenException: Ключ криптозащиты Рутокен не найден"), out);
		assertTrue(out.contains("unlicensed=RutokenException: Forbidden.LicenseInactive.WithName"), out);
		assertTrue(out.contains("sign=RutokenException: Невозможно загрузить библиотеку Рутокен"), out);
		assertTrue(out.contains("decrypt=RutokenException: Невозможно загрузить библиотеку Рутокен"), out);
		assertTrue(out.contains("wrongPassword=RutokenException: Settings.Rutoken.Unauthorized"), out);
	}

	private static String run(Path dir, int port, Path trustStore) throws Exception {
		ClassLoader loader = RemoteRutokenTest.class.getClassLoader();
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: System.getProperty("java.class.path");
		ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djavax.net.ssl.trustStore=" + trustStore, "-Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD,
				"-cp", dir + File.pathSeparator + cp, RemoteRutokenTest.class.getName(), String.valueOf(port))
				.directory(dir.toFile()).redirectErrorStream(true);
		// the module starts the smart card daemon: its stand-in in stubs/os
		builder.environment().put("PATH", Paths.get(System.getProperty("basedir", "."), "stubs", "os").toAbsolutePath()
				+ File.pathSeparator + System.getenv("PATH"));
		Process p = builder.start();
		ScheduledFuture<?> guard = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; })
				.schedule(p::destroyForcibly, 2, TimeUnit.MINUTES);
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		guard.cancel(false);
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
