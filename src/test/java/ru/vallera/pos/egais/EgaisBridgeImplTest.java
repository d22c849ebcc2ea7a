package ru.vallera.pos.egais;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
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
import ru.vallera.pos.egais.db.EgaisDAOImpl;
import ru.vallera.pos.egais.remote.WayBillBuilder;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import utm.UtmStandIn;

/**
 * EGAIS through the UTM stand-in: incoming waybills are fetched and accepted (the act reaches the
 * UTM and its ticket closes the waybill), and a rests query is sent.
 */
class EgaisBridgeImplTest {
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
		utm = new UtmStandIn(0);
		EgaisSettings egais = SettingsManager.getSettings(EgaisSettings.class);
		egais.setRemoteUTMHost("127.0.0.1");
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
		utm.addIncoming("WayBill_v3", incoming);
		utm.addIncoming("FORM2REGINFO", UtmStandIn.xml(incoming.buildForm2()), null);

		EgaisBridgeImpl bridge = new EgaisBridgeImpl(EgaisDAOImpl.create(db), null, null, null, db);
		assertNotNull(bridge.updateAndGetUtmStatus());
		assertEquals(UtmStandIn.FSRAR_ID, bridge.getOwnerId());

		Map<String, EgaisWayBill> wayBills = bridge.getWayBills(true);
		EgaisWayBill wayBill = wayBills.get(incoming.getForm2RegId());
		assertNotNull(wayBill, wayBills.toString());
		assertEquals(incoming.getPositions().size(), wayBill.getPositions().size());
		assertTrue(wayBill.isNotProcessed());

		bridge.sendWayBillAct(bridge.makeWayBillAct(wayBill, Conclusion.ACCEPTED));
		String[] act = utm.getReceived().get(0);
		assertEquals("WayBillAct_v3", act[0]);
		assertTrue(act[1].contains(incoming.getForm2RegId()) && act[1].contains("Accepted"), act[1]);

		wayBill = bridge.getWayBills(true).get(incoming.getForm2RegId());
		assertTrue(wayBill.hasAct() && wayBill.hasTickets() && wayBill.isInArchive(), wayBill.toString());

		assertNotNull(bridge.sendRequestRests(RestsType.WAREHOUSE));
		assertEquals("QueryRests_v2", utm.getReceived().get(1)[0]);
	}
}
