package ru.vallera.pos.fiscalprinter.mercury;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import mercury.MercuryServiceStandIn;
import ru.vallera.pos.fiscalprinter.mercury.connector.MercuryConnector;
import ru.vallera.pos.fiscalprinter.FiscalPrinterProvidersJobTest;

/**
 * The printer jobs through the fiscal printer module with the Mercury plugin, talking JSON over TCP
 * to the driver service stand-in (stubs/mercury) on 127.0.0.1:50009.
 */
class MercuryPrinterJobTest {

	/** Mercury detects its service and port on Windows only; here it starts on the port it is given. */
	public static class MercuryOnPort extends MercuryPrinter {
		@Override
		public boolean startIfConfigured(long detectTimeout) {
			setPort("COM9");
			start();
			return true;
		}
	}

	@Test
	void shiftReceiptCashInAndZReport(@TempDir Path dir) throws Exception {
		try (MercuryServiceStandIn service = new MercuryServiceStandIn(50009)) {
			String out = FiscalPrinterProvidersJobTest.run(dir, MercuryOnPort.class.getName());
			assertTrue(out.contains("provider=MercuryOnPort:true:null"), out);
			// the shift opening, the receipt and the Z report are fiscal documents; cash in is not
			assertTrue(out.contains("sale=1"), out);
			assertTrue(out.contains("zReport=false:2"), out);
			assertTrue(out.contains("licence=true:false"), out);
			assertTrue(service.commands.containsAll(java.util.List.of("OpenSession", "OpenShift", "OpenCheck", "CloseCheck", "BringMoney", "CloseShift")), service.commands.toString());
			assertFalse(service.isShiftOpen());
			assertEquals(15000L, service.getCash());
			assertEquals(3L, service.getDocNum());
		}
	}

	/**
	 * The service restarted under a connected printer: the dead socket is replaced, and the session
	 * the new service does not know is reopened (ClosePorts, OpenSession) before the command is
	 * repeated.
	 */
	@Test
	void lostConnectionAndSessionAreRecovered() throws Exception {
		MercuryConnector connector = new MercuryConnector("COM9");
		try (MercuryServiceStandIn service = new MercuryServiceStandIn(50009)) {
			connector.open();
			assertFalse(connector.getStatus(true).getShiftInfo().isOpen());
		}
		try (MercuryServiceStandIn service = new MercuryServiceStandIn(50009)) {
			assertEquals(0L, connector.getStatus(true).getFnInfo().getLastDoc().getNum());
			assertEquals(java.util.List.of("GetStatus", "ClosePorts", "OpenSession", "GetStatus"), service.commands);
		}
	}
}
