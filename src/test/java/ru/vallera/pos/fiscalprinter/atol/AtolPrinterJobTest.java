package ru.vallera.pos.fiscalprinter.atol;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.vallera.pos.fiscalprinter.FiscalPrinterProvidersJobTest;

/**
 * The printer jobs through the fiscal printer module with the ATOL plugin on the driver stand-in
 * (stubs/ru/atol/drivers10/fptr).
 */
class AtolPrinterJobTest {

	/** ATOL detects its port on Windows only; here it starts on the port it is given. */
	public static class AtolOnPort extends AtolPrinter {
		@Override
		public boolean startIfConfigured(long detectTimeout) {
			setPort("COM9");
			start();
			return true;
		}
	}

	@Test
	void shiftReceiptCashInAndReports(@TempDir Path dir) throws Exception {
		String out = FiscalPrinterProvidersJobTest.run(dir, AtolOnPort.class.getName());
		assertTrue(out.contains("provider=AtolOnPort:true:null"), out);
		assertTrue(out.contains("openShift=true"), out);
		// the receipt and the cash-in each make one fiscal document, the Z report closes the shift
		assertTrue(out.contains("sale=1"), out);
		assertTrue(out.contains("cashIn=2"), out);
		assertTrue(out.contains("xReport=true"), out);
		assertTrue(out.contains("zReport=false:3"), out);
		// no key in the settings: only the licences that are always on
		assertTrue(out.contains("licence=true:false"), out);
		assertTrue(Files.exists(dir.resolve("lib/atol/fptr10_log.properties")), out);
	}
}
