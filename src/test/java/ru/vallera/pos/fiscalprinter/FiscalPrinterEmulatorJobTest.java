/*
 * In @BeforeAll the class starts itself as a separate JVM in a temp directory and captures that
 * JVM's output. In the child, main drives FiscalPrinterImpl through a fixed sequence of jobs and
 * prints one "key=values" line after each. Each @Test only searches that output for its line, so
 * the tests share a single run and its accumulated counters.
 */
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

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.pos.InventoryOperationType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.BankNote;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Check;
import ru.vallera.pos.fiscalprinter.datastruct.documents.CheckType;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Correction;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Money;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Payment;
import ru.vallera.pos.fiscalprinter.datastruct.documents.ShiftCounters;
import ru.vallera.pos.fiscalprinter.datastruct.documents.SimpleServiceDocument;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.viki.dependencies.ApplicationContextProvider;
import ru.cynelin.start.services.commandline.CommandLineService;

/**
 * The printer jobs through the fiscal printer module in test mode, where it takes the
 * "nonfiscalmode_emulator" provider from the default config. The module keeps its counters and
 * configs relative to the working directory, so the cash desk runs in its own JVM in a temp folder.
 */
class FiscalPrinterEmulatorJobTest {

	/**
	 * This holds the child's combined stdout and stderr. It is set once before any test runs and
	 * is only read afterwards.
	 */
	private static String out;

	/**
	 * This runs only in the child JVM. The order matters because each printed line shows counters
	 * left by the earlier steps.
	 */
	public static void main(String[] args) throws Exception {
		// The property has to be set before the module is created.
		System.setProperty("viki.testMode", "true");
		// the beans of the program's base context that the module looks up
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(ApplicationContextProvider.class);
		context.registerBean(CommandLineService.class);
		context.refresh();
		FiscalPrinterImpl fp = new FiscalPrinterImpl(null);
		fp.start();
		// Polls every 100 ms for up to 300 rounds, about 30 s, and stops early once connected or
		// once startup has failed. The result is not checked here; the provider line shows it.
		for (int i = 0; i < 300 && !fp.isConnected() && fp.getExceptionOnStart() == null; i++) {
			Thread.sleep(100);
		}
		System.out.println("provider=" + fp.getProvider().getClass().getSimpleName() + ":" + fp.isConnected());
		Cashier cashier = new Cashier();
		cashier.setName("Иванов");

		fp.openShift(cashier, true);
		System.out.println("openShift=" + fp.isShiftOpen() + ":" + fp.getShiftNumber());

		// The shift number is read when the check is built, so this must come after openShift.
		fp.printCheck(check(fp, CheckType.INFLOW, 10000L, cashier), null);
		ShiftCounters sc = fp.getShiftCounters();
		System.out.println("sale=" + sc.getCountSale() + ":" + sc.getSumCashPurchase());
		fp.printCheck(check(fp, CheckType.INFLOW_REFUND, 3000L, cashier), null);
		sc = fp.getShiftCounters();
		System.out.println("refund=" + sc.getCountReturn() + ":" + sc.getSumCashReturn() + ":" + sc.getSumCashEnd());

		fp.printMoneyDocument(money(fp, InventoryOperationType.CASH_IN, 5000L, cashier), null);
		fp.printMoneyDocument(money(fp, InventoryOperationType.CASH_OUT, 2000L, cashier), null);
		sc = fp.getShiftCounters();
		System.out.println("cash=" + sc.getSumCashIn() + ":" + sc.getSumCashOut() + ":" + sc.getSumCashEnd());

		// The document number is taken before the copy and the service document. "copy=" prints
		// how far it advanced, expected 0, and the sale count, expected still 1.
		long fd = fp.getLastFiscalDocumentNumber();
		Check copy = check(fp, CheckType.INFLOW, 10000L, cashier);
		copy.setCopy(true);
		fp.printCheck(copy, null);
		fp.printServiceDocument(new SimpleServiceDocument(Collections.singletonList("СЛУЖЕБНЫЙ ДОКУМЕНТ")));
		System.out.println("copy=" + (fp.getLastFiscalDocumentNumber() - fd) + ":" + fp.getShiftCounters().getCountSale());

		Report x = new Report();
		x.setCashier(cashier);
		fp.printXReport(x);
		System.out.println("xReport=" + fp.isShiftOpen() + ":" + fp.getShiftNumber());

		// A refusal is caught and printed instead of ending main, so the tests can assert on
		// either outcome.
		try {
			fp.printCorrection(new Correction().setCashier(cashier));
			System.out.println("correction=printed");
		} catch (FiscalPrinterException e) {
			System.out.println("correction=refused");
		}
		try {
			fp.printFNDocument(1);
			System.out.println("fnDocument=printed");
		} catch (FiscalPrinterException e) {
			System.out.println("fnDocument=refused:" + fp.getFnDocumentByFd(1));
		}
		System.out.println("licence=" + fp.getLicenseState(3).isActive());

		Report z = new Report();
		z.setCashier(cashier);
		fp.printZReport(z, null, true);
		System.out.println("zReport=" + fp.isShiftOpen() + ":" + fp.getShiftNumber());
		// The exit code 0 is checked by runCashDesk. An uncaught exception earlier ends the JVM
		// with a non-zero code.
		System.exit(0);
	}

	/**
	 * The check has one cash payment equal to sum, equal start and end sums, and no discount.
	 */
	private static Check check(FiscalPrinterImpl fp, CheckType type, long sum, Cashier cashier) {
		Check check = new Check().setType(type).setDate(new Date()).setCheckSumStart(sum).setCheckSumEnd(sum)
			.setDiscountValueTotal(0L).setPayments(Collections.singletonList(new Payment("Наличные", 0, sum)));
		check.setCashier(cashier);
		check.setShiftNum(fp.getShiftNumber());
		return check;
	}

	/**
	 * One banknote of value sum with count 1, so the document total is sum.
	 */
	private static Money money(FiscalPrinterImpl fp, InventoryOperationType type, long sum, Cashier cashier) {
		Money money = new Money();
		money.setOperationType(type);
		BankNote note = new BankNote();
		note.setValue(sum);
		note.setCount(1L);
		money.setBankNotes(Collections.singletonList(note));
		money.setCashier(cashier);
		money.setShiftNum(fp.getShiftNumber());
		return money;
	}

	@BeforeAll
	static void runCashDesk(@TempDir Path dir) throws Exception {
		ClassLoader loader = FiscalPrinterEmulatorJobTest.class.getClassLoader();
		// The classpath comes from the loader's URLs when it is a URLClassLoader, otherwise from
		// java.class.path. Entries are made absolute because the child runs in the temp dir, where
		// relative entries would resolve differently.
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
						.map(p -> new File(p).getAbsolutePath()).collect(Collectors.joining(File.pathSeparator));
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", cp, FiscalPrinterEmulatorJobTest.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waitFor, so the child cannot stall on a full pipe.
		out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, p.waitFor(), out);
	}

	@Test
	void startsWithTheEmulatorOfTheDefaultConfig() {
		assertTrue(out.contains("provider=FiscalPrinterEmulatorImpl:true"), out);
	}

	@Test
	void opensShift() {
		assertTrue(out.contains("openShift=true:"), out);
	}

	@Test
	void printsSaleAndRefundReceipts() {
		assertTrue(out.contains("sale=1:10000"), out);
		// After a 10000 sale and a 3000 refund, the cash at the end is 10000 - 3000 = 7000.
		assertTrue(out.contains("refund=1:3000:7000"), out);
	}

	@Test
	void cashInAndOut() {
		// The end cash continues from the refund: 7000 + 5000 - 2000 = 10000.
		assertTrue(out.contains("cash=5000:2000:10000"), out);
	}

	@Test
	void copyAndServiceDocumentAreNotFiscal() {
		assertTrue(out.contains("copy=0:1"), out);
	}

	@Test
	void xReportKeepsShiftOpenAndZReportClosesIt() {
		assertTrue(out.contains("xReport=true:"), out);
		// Takes the shift number printed after "openShift=true:" up to the end of that line. The Z
		// report line must show a closed shift and a number one greater.
		String shift = out.split("openShift=true:")[1].split("\\R")[0];
		assertTrue(out.contains("zReport=false:" + (Long.parseLong(shift.trim()) + 1)), out);
	}

	@Test
	void correctionAndFnDocumentNeedAFiscalStorage() {
		assertTrue(out.contains("correction=refused"), out);
		// "null" is the string form of the getFnDocumentByFd(1) result printed on refusal.
		assertTrue(out.contains("fnDocument=refused:null"), out);
	}

	@Test
	void licenceStateAsTheDeviceReports() {
		assertTrue(out.contains("licence=true"), out);
	}
}
