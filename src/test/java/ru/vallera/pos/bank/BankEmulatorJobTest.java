/*
 * Runs a sale, reversal, refund, declined sale, daily log and a reversal after the log through
 * BankImpl with the emulator terminal. All of this happens in a second JVM whose working directory
 * is a temp folder. The test starts that JVM on this class's main and collects its merged output.
 * It requires exit status 0, then searches the output for one line per step. print writes each
 * line as step=operation:status:amount:bank id:slip count:message.
 */
package ru.vallera.pos.bank;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.emulator.BankEmulatorPlugin;

/**
 * Card operations through the bank module with the "emulator" terminal. The program keeps its
 * settings relative to the working directory, so the cash desk runs in its own JVM in a temp folder.
 */
class BankEmulatorJobTest {

	public static void main(String[] args) {
		BankEmulatorPlugin emulator = new BankEmulatorPlugin();
		// Zero durations keep the emulator from waiting on each transaction and on the daily log.
		emulator.setTransactionDuration(0);
		emulator.setDailyLogDuration(Duration.ZERO);
		BankImpl bank = new BankImpl(null, Map.of("emulator", emulator), null);
		bank.setBankTerminal(emulator);
		bank.setEnabled(true);
		bank.onSettingsChanged(s -> {});

		SaleData sale = new SaleData();
		sale.setAmount(12345L);
		sale.setCashTransId(7L);
		// The sale's bank id and reference number feed the reversal below.
		AuthorizationData sold = bank.sale(sale);
		print("sale", sold);

		ReversalData reversal = new ReversalData();
		reversal.setAmount(12345L);
		reversal.setBankId(sold.getBankid());
		reversal.setRefNumber(sold.getRefNumber());
		reversal.setOriginalSaleTransactionDate(new Date());
		print("reversal", bank.reversal(reversal));

		RefundData refund = new RefundData(500L, 8L);
		print("refund", bank.refund(refund));

		// Only the next transaction fails, and the same sale data is sent again.
		emulator.nextTransactionFailed("НЕТ СВЯЗИ С БАНКОМ");
		AuthorizationData failed = bank.sale(sale);
		print("declined", failed);
		System.out.println("declinedSlip=" + failed.getSlips());

		List<List<String>> log = bank.dailyLog(s -> {});
		System.out.println("dailyLog=" + log);

		// a sale of an earlier bank day cannot be reversed: it is refunded
		print("afterDailyLog", bank.reversal(reversal));
		// The explicit exit ends the child JVM with the status that run checks.
		System.exit(0);
	}

	private static void print(String step, AuthorizationData ad) {
		System.out.println(step + "=" + ad.getOperationType() + ":" + ad.isStatus() + ":" + ad.getAmount() + ":"
				+ ad.getBankid() + ":" + (ad.getSlips() == null ? 0 : ad.getSlips().size()) + ":" + ad.getMessage());
	}

	@Test
	void cardOperationsThroughEmulator(@TempDir Path dir) throws Exception {
		String out = run(dir);
		assertTrue(out.contains("sale=SALE:true:12345:emulator:2:ОДОБРЕНО"), out);
		assertTrue(out.contains("reversal=REVERSAL:true:12345:emulator:2:"), out);
		assertTrue(out.contains("refund=REFUND:true:500:emulator:2:"), out);
		assertTrue(out.contains("declined=SALE:false:12345:emulator:1:НЕТ СВЯЗИ С БАНКОМ"), out);
		// the declined sale gets the failure slip of the module
		assertTrue(out.contains("NOT_COMPLETE"), out);
		assertTrue(out.contains("dailyLog=[[Olololo, data, Emulator]]"), out);
		assertTrue(out.contains("afterDailyLog=REFUND:true:12345:emulator:2:"), out);
	}

	private static String run(Path dir) throws Exception {
		ClassLoader loader = BankEmulatorJobTest.class.getClassLoader();
		// The child gets the test's class path: from the URLs of a URLClassLoader when the loader
		// is one, otherwise from java.class.path.
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: System.getProperty("java.class.path");
		// The java launcher of the running JDK starts this class's main in the temp folder. Stderr
		// is merged so that failures show up in the assertion message.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, BankEmulatorJobTest.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is read to end of stream before waiting, so the child cannot block on a full
		// output pipe.
		assertEquals(0, p.waitFor(), out);
		return out;
	}
}
