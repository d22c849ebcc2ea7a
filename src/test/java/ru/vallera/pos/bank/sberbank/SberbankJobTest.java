/*
 * Runs two card sales, one approved and one declined, through BankImpl with the BankSberbankImpl
 * terminal. They run in a second JVM working in a temp folder, where the test has placed the
 * pinpad program and its pinpad.ini. main wraps job so that any failure prints its stack trace and
 * exits with 1. run starts that JVM, kills it after two minutes if it hangs, and returns its
 * merged output. The test matches that output against the sale, decline and ini lines. job must
 * register the beans and refresh the context before the provider gets it and before the terminal
 * is created.
 */
package ru.vallera.pos.bank.sberbank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;
import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.pos.bank.BankImpl;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.Font;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.driver.VikiDriverService;

/**
 * A card sale through the Sberbank plugin, which runs the pinpad program (the stand-in
 * stubs/sberbank/sb_pilot) in banks/sberbank/linux_arm and reads its response and slip files. The
 * program keeps its settings and the bank folder relative to the working directory, so the cash runs
 * in its own JVM in a temp folder.
 */
class SberbankJobTest {

	public static void main(String[] args) {
		try {
			// Exit 0 comes only after job finishes. Any Throwable goes to the output and gives
			// status 1, which fails the exit check in run.
			job(args);
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void job(String[] args) throws Exception {
		// The context holds the command-line service shared by the proxy and driver services, plus
		// a mocked fiscal printer.
		GenericApplicationContext context = new GenericApplicationContext();
		CommandLineService commandLine = new CommandLineService();
		context.registerBean(CommandLineService.class, () -> commandLine);
		context.registerBean(ComProxyService.class, () -> new ComProxyService(commandLine));
		context.registerBean(VikiDriverService.class, () -> new VikiDriverService(commandLine));
		FiscalPrinter printer = Mockito.mock(FiscalPrinter.class);
		// The printer mock answers 32 characters per row for the small font; other calls return
		// Mockito defaults.
		Mockito.when(printer.getMaxCharRow(Font.SMALL)).thenReturn(32);
		context.registerBean(FiscalPrinter.class, () -> printer);
		context.refresh();
		// The context is handed to ApplicationBaseContextProvider after refresh, so code that
		// looks beans up through it finds these.
		new ApplicationBaseContextProvider().setApplicationContext(context);

		BankSberbankImpl sberbank = new BankSberbankImpl();
		// The connection type is set to COM in BankSettings before BankImpl is built.
		SettingsManager.getSettings(BankSettings.class).setProperty(sberbank.getProvider(), "connectionType", "COM");
		BankImpl bank = new BankImpl(null, Map.of(sberbank.getProvider(), sberbank), commandLine);
		bank.setBankTerminal(sberbank);
		bank.setEnabled(true);
		bank.onSettingsChanged(s -> {});

		SaleData sale = new SaleData();
		sale.setAmount(12345L);
		sale.setCashTransId(7L);
		print("sale", bank.sale(sale, s -> {}));
		// The decline file in the program's folder holds a code and message for the next sale; the
		// same sale data is sent again.
		Files.writeString(Paths.get("banks/sberbank/linux_arm/decline"), "4134,НЕТ СВЯЗИ С БАНКОМ\n");
		print("declined", bank.sale(sale, s -> {}));
		// The ini is printed as it stands after both sales, for the test to match.
		System.out.println("ini=" + Files.readAllLines(Paths.get("banks/sberbank/linux_arm/pinpad.ini"), StandardCharsets.UTF_8));
	}

	private static void print(String step, AuthorizationData ad) {
		System.out.println(step + "=" + ad.getOperationType() + ":" + ad.isStatus() + ":" + ad.getAmount() + ":"
				+ ad.getBankid() + ":" + ad.getRefNumber() + ":" + ad.getMessage() + ":" + ad.getSlips());
	}

	@Test
	void saleThroughPinpadProgram(@TempDir Path dir) throws Exception {
		Path folder = Files.createDirectories(dir.resolve("banks/sberbank/linux_arm"));
		// basedir gives the project folder when it is set; otherwise the current directory is
		// used.
		Files.copy(Paths.get(System.getProperty("basedir", "."), "stubs", "sberbank", "sb_pilot"), folder.resolve("sb_pilot"));
		folder.resolve("sb_pilot").toFile().setExecutable(true);
		// The ini starts with ComPort=1 only, and the test expects the run to rewrite it.
		Files.writeString(folder.resolve("pinpad.ini"), "ComPort=1\n");

		String out = run(dir);
		// The approved sale has a 12-digit reference number. Its slips include the amount 12345
		// shown as 123.45.
		assertTrue(out.matches("(?s).*sale=SALE:true:12345:sberbank:\\d{12}:ОДОБРЕНО:\\[\\[СБЕРБАНК, .*, ОПЛАТА, СУММА: 123.45 РУБ, .*======], \\[СБЕРБАНК.*"), out);
		// The declined sale has a null reference number and a single two-line slip.
		assertTrue(out.contains("declined=SALE:false:12345:sberbank:null:НЕТ СВЯЗИ С БАНКОМ:[[ОТКАЗ, ======]]"), out);
		// the terminal was searched on the COM ports (/dev/ttySN is port N+1 of the pinpad program), USB off
		assertTrue(out.matches("(?s).*ini=\\[ComPort=[1-4], EnableUSB=0, ShowScreens=0].*"), out);
	}

	private static String run(Path dir) throws Exception {
		ClassLoader loader = SberbankJobTest.class.getClassLoader();
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: System.getProperty("java.class.path");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, SberbankJobTest.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// a job that hangs is ended, so its output shows where
		ScheduledFuture<?> guard = Executors.newSingleThreadScheduledExecutor(r -> { Thread t = new Thread(r); t.setDaemon(true); return t; })
				.schedule(p::destroyForcibly, 2, TimeUnit.MINUTES);
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The guard is cancelled once output ends, so a child that finished is not killed.
		guard.cancel(false);
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
