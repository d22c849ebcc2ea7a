package ru.vallera.pos.fiscalprinter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.cynelin.start.services.commandline.CommandLineService;

/**
 * The printer jobs through the fiscal printer module with a real provider: the "without printer"
 * mode of the default config, or the plugin class given. Each run has its own JVM in a temp folder,
 * since the module keeps its files relative to the working directory.
 */
public class FiscalPrinterProvidersJobTest {

	public static void main(String[] args) throws Exception {
		FiscalPrinterImpl fp = start(args.length > 0 ? args[0] : null);
		Cashier cashier = new Cashier();
		cashier.setName("Иванов");
		fp.openShift(cashier, true);
		long shift = fp.getShiftNumber();
		System.out.println("openShift=" + fp.isShiftOpen());
		long fd = fp.getLastFiscalDocumentNumber();
		Check check = new Check().setType(CheckType.INFLOW).setDate(new Date()).setCheckSumStart(10000L).setCheckSumEnd(10000L)
			.setDiscountValueTotal(0L).setPayments(Collections.singletonList(new Payment("Наличные", 0, 10000L)));
		check.setCashier(cashier);
		check.setShiftNum(shift);
		fp.printCheck(check, null);
		System.out.println("sale=" + (fp.getLastFiscalDocumentNumber() - fd));
		Money money = new Money();
		money.setOperationType(InventoryOperationType.CASH_IN);
		BankNote note = new BankNote();
		note.setValue(5000L);
		note.setCount(1L);
		money.setBankNotes(Collections.singletonList(note));
		money.setCashier(cashier);
		money.setShiftNum(shift);
		fp.printMoneyDocument(money, null);
		System.out.println("cashIn=" + (fp.getLastFiscalDocumentNumber() - fd));
		Report x = new Report();
		x.setCashier(cashier);
		fp.printXReport(x);
		System.out.println("xReport=" + fp.isShiftOpen());
		Report z = new Report();
		z.setCashier(cashier);
		fp.printZReport(z, null, true);
		System.out.println("zReport=" + fp.isShiftOpen() + ":" + (fp.getLastFiscalDocumentNumber() - fd));
		System.out.println("licence=" + fp.getLicenseState(3).isActive() + ":" + fp.getLicenseState(2).isActive());
		System.exit(0);
	}

	/** Starts the module with the plugin class given, or the provider of the default config. */
	public static FiscalPrinterImpl start(String provider) throws Exception {
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(CommandLineService.class);
		context.refresh();
		FiscalPrinterImpl fp = new FiscalPrinterImpl(null);
		if (provider != null) {
			fp.setProvider((FiscalPrinterPlugin) Class.forName(provider).getDeclaredConstructor().newInstance());
		}
		fp.start();
		for (int i = 0; i < 300 && !fp.isConnected() && fp.getExceptionOnStart() == null; i++) {
			Thread.sleep(100);
		}
		System.out.println("provider=" + fp.getProvider().getClass().getSimpleName() + ":" + fp.isConnected() + ":" + fp.getExceptionOnStart());
		return fp;
	}

	/**
	 * Runs the jobs in a new JVM in dir; provider names the plugin class set on the module, or
	 * null for the provider of the default config.
	 */
	public static String run(Path dir, String provider) throws Exception {
		return run(dir, FiscalPrinterProvidersJobTest.class, provider);
	}

	/** Runs the main of the class given in a new JVM in dir, with provider as its argument. */
	public static String run(Path dir, Class<?> main, String provider) throws Exception {
		ClassLoader loader = FiscalPrinterProvidersJobTest.class.getClassLoader();
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", cp, main.getName());
		if (provider != null) {
			pb.command().add(provider);
		}
		Process p = pb.directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
		return out;
	}

	@Test
	void withoutPrinterPrintsNothingButKeepsTheShift(@TempDir Path dir) throws Exception {
		String out = run(dir, null);
		assertTrue(out.contains("provider=NonFiscalModeWithoutPrinterServiceImpl:true:null"), out);
		assertTrue(out.contains("openShift=true"), out);
		assertTrue(out.contains("xReport=true"), out);
		assertTrue(out.contains("zReport=false"), out);
	}
}
