/*
 * Runs the decline scenario against its own PostgreSQL database and a local UTM server on a free
 * port. The bridge first loads the waybill that server offers. The UI manager is mocked so the
 * scenario's confirmation dialog is captured instead of shown. The loader's scenario map is
 * replaced by reflection. Pressing the dialog's right action is the step under test. The finally
 * block stops the server, closes the connections and drops the database.
 */
package ru.vallera.viki.touch.scenarios.acceptance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.Mockito;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.egais.EgaisBridgeImpl;
import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.db.EgaisDAOImpl;
import ru.vallera.pos.egais.remote.WayBillBuilder;
import ru.vallera.pos.settings.EgaisSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.ScenarioLoader;
import ru.vallera.viki.core.scenarios.acceptance.egais.EgaisDeclineScenario;
import ru.vallera.viki.gwt.UIManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.GwtUIManager;
import ru.vallera.viki.touch.scenarios.acceptance.egais.EgaisDeclineScenarioImpl;
import utm.UtmStandIn;

/**
 * The operator declines a waybill fetched from the UTM stand-in: after the confirmation the
 * REJECTED act reaches the UTM and the waybill is in process with it.
 */
class EgaisDeclineScenarioJobTest {
	@TempDir
	Path dir;

	@Test
	void declinedWaybillActReachesUtm() throws Exception {
		Path properties = dir.resolve("database.properties");
		// A random suffix gives each run its own database name, so runs do not clash with each
		// other or with databases left from earlier runs.
		Files.writeString(properties, "db_name=test_egais_decline_" + UUID.randomUUID().toString().replace("-", ""));
		DatabaseSettings settings = new DatabaseSettings(properties);
		DBServiceImpl db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		// Port 0 lets the server pick a free port; its base URL is the only place the port is read
		// back.
		UtmStandIn utm = new UtmStandIn(0);
		try {
			EgaisSettings egaisSettings = SettingsManager.getSettings(EgaisSettings.class);
			egaisSettings.setRemoteUTMHost("127.0.0.1");
			// replaceAll keeps what follows the last colon of the base URL; for a URL ending in
			// :41234 the port string is 41234.
			egaisSettings.setRemoteUTMPort(utm.getBaseUrl().replaceAll(".*:", ""));
			egaisSettings.setUseAcceptance(true);
			WayBillBuilder incoming = WayBillBuilder.make();
			utm.addIncoming("WayBill_v3", incoming);
			// The waybill and its registration form come from one builder, so the form's
			// registration id is the key the waybill is looked up by below.
			utm.addIncoming("FORM2REGINFO", UtmStandIn.xml(incoming.buildForm2()), null);
			EgaisBridgeImpl bridge = new EgaisBridgeImpl(EgaisDAOImpl.create(db), null, null, null, db);
			bridge.updateAndGetUtmStatus();
			EgaisWayBill wayBill = bridge.getWayBills(true).get(incoming.getForm2RegId());

			SimpleDialogEntity[] dialog = new SimpleDialogEntity[1];
			DialogManager dialogs = mock(DialogManager.class);
			// The answer stores the dialog passed to showDialog so the test can press its button
			// itself.
			doAnswer(a -> dialog[0] = a.getArgument(0)).when(dialogs).showDialog(any(SimpleDialogEntity.class));
			// one mock per manager, made once: Mockito's deep stubs are not safe for the UI calls the scenarios make from several threads
			Map<Class<?>, Object> managers = new ConcurrentHashMap<>();
			// Every UI manager method that returns an interface gets one deep-stub mock per return
			// type, cached in managers; any other method gets Mockito's defaults.
			GwtUIManager ui = mock(GwtUIManager.class, a -> a.getMethod().getReturnType().isInterface()
					? managers.computeIfAbsent(a.getMethod().getReturnType(), t -> mock(t, Mockito.RETURNS_DEEP_STUBS)) : Mockito.RETURNS_DEFAULTS.answer(a));
			when(ui.getDialogManager()).thenReturn(dialogs);
			// Hands the mocked UI manager to the UIManager singleton before the scenario runs.
			UIManager.getInstance().eventCashLoad(ui);
			EgaisDeclineScenarioImpl decline = new EgaisDeclineScenarioImpl();
			set(decline, "egais", bridge);
			set(decline, "dialogs", dialogs);
			// the scenario list as the loader holds it (the scenario ends through the execution manager)
			Field instance = ScenarioLoader.class.getDeclaredField("instance");
			instance.setAccessible(true);
			set(instance.get(null), "scenarios", CompletableFuture.completedFuture(new HashMap<>(Map.of(EgaisDeclineScenario.class, decline))));

			// dialog[0] is set only if the scenario called showDialog during this call; the next
			// line depends on it.
			decline.executeSynced(wayBill);
			// Running the right action is the operator's confirmation of the decline.
			dialog[0].getRightAction().get().execute();

			// Each received entry is read as a pair of document type and body; the first one must
			// be the act.
			String[] act = utm.getReceived().get(0);
			assertEquals("WayBillAct_v3", act[0]);
			assertTrue(act[1].contains(incoming.getForm2RegId()) && act[1].contains("Rejected"), act[1]);
			assertTrue(wayBill.hasRejectedAct() && wayBill.isInProcess(), wayBill.toString());
		} finally {
			utm.stop();
			// The bridge's connections are closed before the drop; dropConnections then ends any
			// that remain, since a database with open sessions cannot be dropped.
			db.getHandler().close();
			try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
				postgres.dropConnections(settings.getDBName());
				postgres.dropDatabaseIfExists(settings.getDBName());
			}
		}
	}

	private static void set(Object target, String name, Object value) throws Exception {
		Field f = target.getClass().getDeclaredField(name);
		f.setAccessible(true);
		f.set(target, value);
	}
}
