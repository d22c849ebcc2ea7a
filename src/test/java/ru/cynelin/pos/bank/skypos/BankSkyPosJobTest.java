/*
 * Compiles the terminal library with gcc into a temp folder, then starts a second JVM there that
 * runs this class's main. main drives BankImpl, with BankSkyPosImpl as its terminal, through a
 * sale and a refund. It reports each result as one line of text and exits with 0 on success or 1
 * on any Throwable. The test asserts only on that output and the exit code, so the two halves are
 * joined by the format print writes. Without gcc the test is skipped rather than failed.
 */
package ru.cynelin.pos.bank.skypos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.vallera.pos.bank.BankImpl;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;

/**
 * A card sale and a refund through the SkyPos plugin, which loads the terminal library
 * banks/skypos/linux_arm/libcashreg.so through JNA: here the stand-in stubs/skypos/cashreg.c, built
 * with gcc. The plugin keeps its library folder and settings relative to the working directory, so
 * the cash runs in its own JVM in a temp folder.
 */
class BankSkyPosJobTest {

	public static void main(String[] args) {
		try {
			BankSkyPosImpl skypos = new BankSkyPosImpl();
			BankImpl bank = new BankImpl(null, Map.of(skypos.getProvider(), skypos), null);
			bank.setBankTerminal(skypos);
			bank.setEnabled(true);
			// the port the terminal was last found on: the library is told it in its ini
			SettingsManager.getSettings(BankSettings.class).setProperty(skypos.getProvider(), "port", "/dev/ttyACM0");
			// Hands the changed settings to the bank, including the port set just above, and the
			// ini printed at the end must show that port as ComPortPath.
			bank.onSettingsChanged(s -> {});

			SaleData sale = new SaleData();
			sale.setAmount(12345L);
			sale.setCashTransId(7L);
			AuthorizationData ad = bank.sale(sale, s -> {});
			print("sale", ad);
			RefundData refund = new RefundData();
			refund.setAmount(2345L);
			refund.setCashTransId(8L);
			// The refund refers to the sale by its reference number, which the output pattern
			// expects to be 12 digits.
			refund.setRefNumber(ad.getRefNumber());
			print("refund", bank.refund(refund, s -> {}));
			System.out.println("ini=" + Files.readAllLines(Paths.get("cashreg_config.ini")));
			System.exit(0);
		} catch (Throwable e) {
			e.printStackTrace();
			System.exit(1);
		}
	}

	private static void print(String step, AuthorizationData ad) {
		// Fields are joined with ':' in the order the test's patterns match: type, status, amount,
		// bank id, reference, message and slips.
		System.out.println(step + "=" + ad.getOperationType() + ":" + ad.isStatus() + ":" + ad.getAmount() + ":"
				+ ad.getBankid() + ":" + ad.getRefNumber() + ":" + ad.getMessage() + ":" + ad.getSlips());
	}

	@Test
	void saleAndRefundThroughTerminalLibrary(@TempDir Path dir) throws Exception {
		Path folder = Files.createDirectories(dir.resolve("banks/skypos/linux_arm"));
		Process gcc;
		try {
			gcc = new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", folder.resolve("libcashreg.so").toString(),
					Paths.get(System.getProperty("basedir", "."), "stubs", "skypos", "cashreg.c").toString())
					.redirectErrorStream(true).start();
		} catch (Exception e) {
			assumeTrue(false, "no gcc: " + e.getMessage());
			// assumeTrue(false) ends the test as skipped, and the return only lets the compiler
			// treat gcc as assigned below.
			return;
		}
		assertEquals(0, gcc.waitFor(), new String(gcc.getInputStream().readAllBytes()));

		ClassLoader loader = BankSkyPosJobTest.class.getClassLoader();
		// The system class loader is not a URLClassLoader on newer JDKs, so java.class.path is the
		// fallback.
		String cp = loader instanceof URLClassLoader
				? Arrays.stream(((URLClassLoader) loader).getURLs()).map(u -> new File(u.getPath()).getAbsolutePath())
						.collect(Collectors.joining(File.pathSeparator))
				: System.getProperty("java.class.path");
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-cp", cp, BankSkyPosJobTest.class.getName())
				.directory(dir.toFile()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(p.waitFor(2, TimeUnit.MINUTES), out);
		assertEquals(0, p.exitValue(), out);
		// (?s) lets .* span lines, and the amounts of 12345 and 2345 kopecks must show on the
		// slips as СУММА 123.45 and 23.45.
		assertTrue(out.matches("(?s).*sale=SALE:true:12345:skypos:\\d{12}:ОДОБРЕНО:\\[\\[SKYPOS, Transaction, СУММА: 123.45, ОДОБРЕНО]].*"), out);
		assertTrue(out.matches("(?s).*refund=REFUND:true:2345:skypos:\\d{12}:ОДОБРЕНО:\\[\\[SKYPOS, Transaction, СУММА: 23.45, ОДОБРЕНО]].*"), out);
		assertTrue(out.contains("ComPortPath = /dev/ttyACM0"), out);
	}
}
