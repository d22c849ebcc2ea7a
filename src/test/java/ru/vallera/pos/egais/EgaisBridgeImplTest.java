/*
 * Drives EgaisBridgeImpl against UtmStandIn, an HTTP server started on a free port, over a
 * PostgreSQL database shared by all tests. start points the global EgaisSettings at that server
 * and turns on acceptance, and stop shuts it down and drops the database. Each test queues
 * incoming documents on the server or sends documents through the bridge, then finds what the
 * server received with lastReceived. The settings object and the database persist across tests, so
 * settings changed by one test (sale registration) stay in force for any test that runs after it.
 */
package ru.vallera.pos.egais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PositionSpiritsEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.check.PurchaseExciseBottleEntity;
import ru.vallera.pos.check.PurchaseExtDataKey;
import ru.vallera.pos.egais.db.EgaisDAOImpl;
import ru.vallera.pos.egais.documents.TypeWriteOff;
import ru.vallera.pos.egais.exceptions.EgaisSendPurchaseException;
import ru.vallera.pos.egais.remote.WayBillBuilder;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.pos.egais.rests.ExciseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.datastruct.documents.EgaisDocument;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import utm.UtmStandIn;

/**
 * EGAIS through the UTM stand-in: incoming waybills are fetched and accepted (the act reaches the
 * UTM and its ticket closes the waybill), a rests query is sent, goods are written off and moved
 * to the shop floor, and a sale with excise stamps is registered (and cancelled) at the UTM's /xml.
 */
class EgaisBridgeImplTest {
	/**
	 * Static, so one folder, database and UTM server serve the whole class.
	 */
	@TempDir
	static Path dir;
	private static DatabaseSettings settings;
	private static DBServiceImpl db;
	private static UtmStandIn utm;

	@BeforeAll
	static void start() throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_egais_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		// Port 0 lets the system pick a free port; the real one is read back from its base URL
		// below.
		utm = new UtmStandIn(0);
		// EgaisSettings come from SettingsManager, which the bridges built in the tests read, so
		// they must be changed before any bridge is created.
		EgaisSettings egais = SettingsManager.getSettings(EgaisSettings.class);
		egais.setRemoteUTMHost("127.0.0.1");
		// The regular expression removes everything up to the last colon of the base URL, leaving
		// the port.
		egais.setRemoteUTMPort(String.valueOf(utm.getBaseUrl().replaceAll(".*:", "")));
		egais.setUseAcceptance(true);
	}

	@AfterAll
	static void stop() {
		utm.stop();
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void waybillIsFetchedAcceptedAndRestsAreRequested() throws Exception {
		WayBillBuilder incoming = WayBillBuilder.make();
		// A waybill and its form-2 registration info are queued on the server, so the bridge can
		// fetch them like documents from a supplier.
		utm.addIncoming("WayBill_v3", incoming);
		utm.addIncoming("FORM2REGINFO", UtmStandIn.xml(incoming.buildForm2()), null);

		// The arguments left null are parts this test does not use; the sale test passes the check
		// service and printer there.
		EgaisBridgeImpl bridge = new EgaisBridgeImpl(EgaisDAOImpl.create(db), null, null, null, db);
		// The status call also reads the owner id from the UTM, so it comes before anything that
		// needs that id.
		assertNotNull(bridge.updateAndGetUtmStatus());
		assertEquals(UtmStandIn.FSRAR_ID, bridge.getOwnerId());

		// Waybills are keyed by their form-2 registration id.
		Map<String, EgaisWayBill> wayBills = bridge.getWayBills(true);
		EgaisWayBill wayBill = wayBills.get(incoming.getForm2RegId());
		assertNotNull(wayBill, wayBills.toString());
		assertEquals(incoming.getPositions().size(), wayBill.getPositions().size());
		assertTrue(wayBill.isNotProcessed());

		// Acceptance sends a WayBillAct_v3 that names the waybill's registration id and the
		// Accepted conclusion.
		bridge.sendWayBillAct(bridge.makeWayBillAct(wayBill, Conclusion.ACCEPTED));
		String[] act = lastReceived("WayBillAct_v3");
		assertTrue(act[1].contains(incoming.getForm2RegId()) && act[1].contains("Accepted"), act[1]);

		// Fetching again picks up the UTM's ticket, which attaches to the waybill and moves it to
		// the archive.
		wayBill = bridge.getWayBills(true).get(incoming.getForm2RegId());
		assertTrue(wayBill.hasAct() && wayBill.hasTickets() && wayBill.isInArchive(), wayBill.toString());

		assertNotNull(bridge.sendRequestRests(RestsType.WAREHOUSE));
		// lastReceived fails the test if no such document has arrived, so this call is itself the
		// check.
		lastReceived("QueryRests_v2");
	}

	@Test
	void waybillGoodsAreWrittenOffAndMovedToShopFloor() throws Exception {
		WayBillBuilder incoming = WayBillBuilder.make();
		utm.addIncoming("WayBill_v3", incoming);
		utm.addIncoming("FORM2REGINFO", UtmStandIn.xml(incoming.buildForm2()), null);
		EgaisBridgeImpl bridge = new EgaisBridgeImpl(EgaisDAOImpl.create(db), null, null, null, db);
		bridge.updateAndGetUtmStatus();
		EgaisWayBill wayBill = bridge.getWayBills(true).get(incoming.getForm2RegId());
		List<EgaisWayBillPosition> positions = new ArrayList<>(wayBill.getPositions().values());
		// The form-2 id of the first incoming position must appear in both acts sent below.
		String form2 = incoming.getPositions().get(0).getWbRegID();

		// The write-off type is given as the enum's text value, which is expected to appear as
		// Порча in the XML.
		EgaisRestsAct writeOff = bridge.makeRestsAct(wayBill, positions, TypeWriteOff.ПОРЧА.value());
		bridge.sendWriteOffAct(writeOff);
		String[] sent = lastReceived("ActWriteOff_v3");
		assertTrue(sent[1].contains(writeOff.getNumber()) && sent[1].contains("Порча") && sent[1].contains(form2), sent[1]);

		EgaisRestsAct move = bridge.makeMoveToShopAct(wayBill, positions);
		bridge.sendMoveToShopAct(move);
		sent = lastReceived("TransferToShop");
		assertTrue(sent[1].contains(move.getNumber()) && sent[1].contains(form2), sent[1]);
		// the UTM takes a plain date (xs:date) here, as in TransferFromShop
		assertTrue(sent[1].contains("<tts:TransferDate>" + move.getDate().toLocalDate() + "</tts:TransferDate>"), sent[1]);

		// the UTM's tickets reach the stored acts and close them
		Map<String, EgaisRestsAct> acts = bridge.getActs(true);
		// Both acts are looked up by their string id among the acts fetched again with their
		// tickets.
		for (EgaisRestsAct act : List.of(writeOff, move)) {
			EgaisRestsAct stored = acts.get(act.getStringId());
			assertNotNull(stored, acts.toString());
			assertTrue(stored.isSent() && stored.hasTickets() && stored.isInArchive() && !stored.hasFailedResult(), stored.toString());
		}
	}

	@Test
	void saleWithExciseStampsIsRegisteredAndCancelled() throws Exception {
		String excise = "123" + "4".repeat(18) + "B".repeat(129);
		String alcCode = "0123456789012345678";
		// The printer is mocked: it uses a fiscal storage with a known number and reports 41 as
		// the last fiscal document, and the test expects the cheque to carry number 42.
		FiscalPrinter fp = mock(FiscalPrinter.class);
		FiscalPrinterInfo info = mock(FiscalPrinterInfo.class);
		when(fp.getInfo()).thenReturn(info);
		when(info.useFN()).thenReturn(true);
		when(info.getFnNumber()).thenReturn("9999078900001234");
		when(fp.getLastFiscalDocumentNumber()).thenReturn(41L);
		CheckService checks = mock(CheckService.class);
		// Sale registration is switched on in the shared settings for this bridge, and it stays on
		// for tests that run later.
		SettingsManager.getSettings(EgaisSettings.class).setUseSaleRegistration(true);
		EgaisBridgeImpl bridge = new EgaisBridgeImpl(EgaisDAOImpl.create(db), null, checks, fp, db);
		bridge.updateAndGetUtmStatus();
		// The stamp is put into the rests with its alcohol code, so extractAlcoCode can find it
		// before the sale.
		bridge.getRestsDAO().saveExcise(new ExciseEntity(excise, alcCode, "FB-000001"), true);
		assertEquals(alcCode, bridge.extractAlcoCode(excise));

		// a stamp the UTM refuses: its error text reaches the cashier without the Java class name
		PurchaseEntity refused = purchase(alcCode, "22N0000ABCDEF");
		// The UTM rejects this stamp; the exact message is checked, and the purchase must have
		// neither a service document nor a signature afterwards.
		EgaisSendPurchaseException error = assertThrows(EgaisSendPurchaseException.class, () -> bridge.sendPurchase(refused, false));
		assertEquals("Неверный формат акцизной марки 22N0000ABCDEF", error.getMessage());
		assertTrue(refused.getServiceDocs().isEmpty() && refused.getExtData(PurchaseExtDataKey.EGAIS_SIGN_EXCISE) == null);

		PurchaseEntity purchase = purchase(alcCode, excise);
		bridge.sendPurchase(purchase, false);
		String cheque = lastReceived("Cheque")[1];
		// The cheque carries the stamp, document number 42, the fiscal storage number as the
		// kassa, and the bottle's 50000 kopecks as 500.00.
		assertTrue(cheque.contains(excise) && cheque.contains("number=\"42\"") && cheque.contains("kassa=\"9999078900001234\"")
				&& cheque.contains("price=\"500.00\""), cheque);
		assertNotNull(purchase.getExtData(PurchaseExtDataKey.EGAIS_SIGN_EXCISE));
		assertTrue(purchase.getExtData(PurchaseExtDataKey.EGAIS_URL_EXCISE).contains(UtmStandIn.FSRAR_ID));
		// The bridge stores the signature and URL in the purchase's extra data and saves them
		// through the check service.
		verify(checks).updatePurchaseExtData(purchase);
		assertEquals(1, purchase.getServiceDocs().stream().filter(EgaisDocument.class::isInstance).count());
		// Once sold, the stamp's bottle is no longer in the rests, so the lookup returns null.
		assertNull(bridge.extractAlcoCode(excise), "the sold bottle leaves the rests");

		bridge.sendPurchase(purchase, false);
		// Only one received document holds this stamp, so the second call sent nothing.
		assertEquals(1, utm.getReceived().stream().filter(r -> r[1].contains(excise)).count(), "a registered sale is not sent twice");

		// The cancelling cheque is expected to carry number 1000042 and a negative price of
		// -500.00, and it stores its own signature.
		bridge.sendPurchase(purchase, true);
		cheque = lastReceived("Cheque")[1];
		assertTrue(cheque.contains("number=\"1000042\"") && cheque.contains("price=\"-500.00\""), cheque);
		assertNotNull(purchase.getExtData(PurchaseExtDataKey.EGAIS_CANCEL_SIGN_EXCISE));
		assertEquals(alcCode, bridge.extractAlcoCode(excise), "the cancelled sale returns the bottle to the rests");
	}

	private static PurchaseEntity purchase(String alcCode, String excise) {
		// Builds a sale with one spirits position and one bottle, both holding the same stamp; the
		// bottle's price of 50000 kopecks is sent as 500.00.
		PurchaseEntity purchase = new PurchaseEntity();
		purchase.setNumber(7L);
		purchase.setDateCommit(new Date());
		PositionSpiritsEntity position = new PositionSpiritsEntity();
		position.setAlcCode(alcCode);
		position.setExciseBarcode(excise);
		purchase.setPositions(new ArrayList<>(Collections.singletonList(position)));
		PurchaseExciseBottleEntity bottle = new PurchaseExciseBottleEntity();
		bottle.setExciseBarcode(excise);
		bottle.setBarcode("4600682000389");
		bottle.setPrice(50000L);
		bottle.setVolume(0.5);
		purchase.getExciseBottles().add(bottle);
		return purchase;
	}

	/**
	 * Searches from the newest entry back, so a document type sent several times gives its latest
	 * copy; element 0 is the type and element 1 the body.
	 */
	private static String[] lastReceived(String docType) {
		List<String[]> received = utm.getReceived();
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i)[0].equals(docType)) return received.get(i);
		// If no document of this type arrived, the test fails with the type in the message.
		throw new AssertionError(docType + " has not reached the UTM");
	}
}
