/*
 * Runs EdoModuleImpl with one EdoTaxcomPlugin against a TaxcomStandIn HTTP server and a Postgres
 * database created for each test. start points EdoSettings at that server, registers a
 * CommandLineService in a Spring context and replaces the token library inside Rutoken with a
 * proxy. It then builds the database service from a properties file that names a random database.
 * The tests act on the module and then inspect the server's record of what it received, unzipping
 * sent archives through entries. drop stops the server and removes the database after every test.
 */
package ru.cynelin.edo.taxcom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.NativeLongByReference;
import com.sun.jna.ptr.PointerByReference;

import ru.cynelin.edo.EdoContact;
import ru.cynelin.edo.EdoModuleImpl;
import ru.cynelin.edo.EdoWayBill;
import ru.cynelin.rutoken.Rutoken;
import ru.cynelin.rutoken.RutokenLib;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import org.springframework.context.support.GenericApplicationContext;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.dependencies.ApplicationBaseContextProvider;
import ru.vallera.pos.settings.edo.EdoSettings;
import taxcom.TaxcomStandIn;

/**
 * EDO through the module the program creates and the Taxcom stand-in: the plugin logs in with the
 * (stand-in) Rutoken, lists the incoming UPD and accepts it (a signed receipt notice, DP_IZVPOL, goes to
 * the operator) or declines it (a correction request, DP_UVUTOCH); counterparties are listed and
 * accepted. Own database per test.
 */
class EdoTaxcomPluginTest {
	/**
	 * JUnit supplies a fresh temporary directory for each test; the database properties file is
	 * written there.
	 */
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;
	private TaxcomStandIn taxcom;

	/**
	 * Runs after each test in this order: stop the server, close the database handler, then drop
	 * any remaining connections so the database itself can be dropped.
	 */
	@AfterEach
	void drop() {
		taxcom.stop();
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	private EdoModuleImpl start() throws Exception {
		// The server is created with port 0, and the URL used afterwards always comes from
		// getBaseUrl.
		taxcom = new TaxcomStandIn(0);
		EdoSettings edo = SettingsManager.getSettings(EdoSettings.class);
		edo.setURL(taxcom.getBaseUrl());
		edo.setPinRutoken("12345678");
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(CommandLineService.class, () -> new CommandLineService());
		context.refresh();
		// The context is handed to ApplicationBaseContextProvider before the module starts, so the
		// CommandLineService bean is registered by then.
		new ApplicationBaseContextProvider().setApplicationContext(context);
		installToken();
		Path properties = dir.resolve("database.properties");
		// A UUID with its dashes removed keeps the database name different for every test.
		Files.writeString(properties, "db_name=test_edo_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());

		// The plugin gets the test's own DBServiceImpl, so the handler that drop closes is the one
		// the plugin used.
		EdoModuleImpl module = new EdoModuleImpl(List.of(new EdoTaxcomPlugin(db)));
		module.start();
		return module;
	}

	@Test
	void listsIncomingWaybillAndAcceptsItWithSignedReceiptNotice() throws Exception {
		EdoModuleImpl module = start();
		// Both callbacks passed in are ignored. The result maps document ids to waybills, and
		// doc-1 must be the invoice the server offers.
		Map<String, EdoWayBill> docs = module.refreshDocuments(false, s -> { }, p -> { });
		EdoWayBill bill = docs.get("doc-1");
		assertEquals("17", bill.getNumber());
		assertEquals("ООО Поставщик", bill.getShipperName());

		module.acceptEdo(bill);
		// getSent is keyed by the received file's name. The archive sent in reply must contain the
		// notice XML together with card.xml and meta.xml.
		List<String> names = entries(taxcom.getSent().get("ON_NSCHFDOPPR_2AL-OWN_2AL-SUPPLIER_1"));
		assertTrue(names.stream().anyMatch(n -> n.startsWith("DP_IZVPOL") && n.endsWith(".xml")), names.toString());
		assertTrue(names.contains("card.xml") && names.contains("meta.xml"), names.toString());
		// Accepting leaves the waybill marked as in process.
		assertTrue(bill.isInProcess());
	}

	@Test
	void declineSendsSignedCorrectionRequest() throws Exception {
		EdoModuleImpl module = start();
		// Here refreshDocuments is called with true, unlike the false in the accept test; both
		// must still return doc-1.
		EdoWayBill bill = module.refreshDocuments(true, s -> { }, p -> { }).get("doc-1");

		module.declineEdo(bill);
		List<String> names = entries(taxcom.getSent().get("ON_NSCHFDOPPR_2AL-OWN_2AL-SUPPLIER_1"));
		assertTrue(names.stream().anyMatch(n -> n.startsWith("DP_UVUTOCH") && n.endsWith(".xml")), names.toString());
		assertTrue(names.contains("card.xml") && names.contains("meta.xml"), names.toString());
		// After declining, the waybill reports itself rejected.
		assertTrue(bill.isRejected());
	}

	@Test
	void listsCounterpartiesAndAcceptsOne() throws Exception {
		EdoModuleImpl module = start();
		EdoContact supplier = module.getContacts(true).get("2AL-SUPPLIER");

		module.acceptContact(supplier);
		// The server must have recorded exactly one contact call, carrying the supplier id as the
		// id parameter.
		assertEquals(List.of("AcceptContact?id=2AL-SUPPLIER"), taxcom.getContactCalls());
	}

	/**
	 * This collects only entry names, in archive order; entry contents are never read.
	 */
	private static List<String> entries(byte[] zip) throws Exception {
		List<String> names = new ArrayList<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				names.add(e.getName());
			}
		}
		return names;
	}

	/** A Rutoken with one certificate: "decrypts" the operator's token and signs (no device here). */
	private static void installToken() throws Exception {
		// The dynamic proxy dispatches on the method name and answers four methods. Any other call
		// returns 1, so an unexpected native call shows up as a non-zero code.
		RutokenLib lib = (RutokenLib) Proxy.newProxyInstance(RutokenLib.class.getClassLoader(), new Class<?>[]{RutokenLib.class}, (p, m, a) -> {
			switch (m.getName()) {
				// This sets a[1] to 9 and a[2] to 1. Text is written into the first buffer only
				// when a buffer array is passed in a[0]; it is 8 characters plus a terminating
				// zero, 9 bytes.
				case "getDevices":
					((NativeLongByReference) a[1]).setValue(new NativeLong(9));
					((NativeLongByReference) a[2]).setValue(new NativeLong(1));
					if (a[0] != null) {
						((Pointer[]) a[0])[0].write(0, "12345678\0".getBytes(StandardCharsets.US_ASCII), 0, 9);
					}
					return 0;
				// This reports one certificate and writes its name only when a buffer array is
				// given in a[1].
				case "getCertificates":
					((NativeLongByReference) a[2]).setValue(new NativeLong(1));
					if (a[1] != null) {
						((Pointer[]) a[1])[0].setString(0, "standin-certificate");
					}
					return 0;
				case "decrypt":
					// The input is read as ASCII and its second line is Base64-decoded. Those
					// bytes are returned as the decrypted result, so the output is whatever the
					// server placed on that line.
					String cms = new String((byte[]) a[0], StandardCharsets.US_ASCII).split("\n")[1];
					return out(Base64.getDecoder().decode(cms), (PointerByReference) a[6], (NativeLongByReference) a[7]);
				case "cmsSign":
					// Every signature is the same fixed ASCII text, returned through a[8] and
					// a[9].
					return out("signature".getBytes(StandardCharsets.US_ASCII), (PointerByReference) a[8], (NativeLongByReference) a[9]);
				default:
					return 1;
			}
		});
		// Reflection replaces the token field of the Rutoken singleton, so later Rutoken calls
		// reach the proxy instead of a device.
		Field field = Rutoken.class.getDeclaredField("token");
		field.setAccessible(true);
		field.set(Rutoken.INSTANCE, lib);
	}

	/**
	 * Copies the bytes into JNA native Memory and returns the pointer and length through the
	 * by-reference arguments. It returns 0, the success code the proxy uses.
	 */
	private static int out(byte[] data, PointerByReference ptr, NativeLongByReference size) {
		Memory memory = new Memory(data.length);
		memory.write(0, data, 0, data.length);
		ptr.setValue(memory);
		size.setValue(new NativeLong(data.length));
		return 0;
	}
}
