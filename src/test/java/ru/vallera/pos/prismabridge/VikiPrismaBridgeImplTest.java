/*
 * Starts PrismaStandIn on a port it picks, points the Prisma settings at it and starts
 * VikiPrismaBridgeImpl over a fresh database, a started TechProcessEventsImpl and two reflection
 * proxies for the check and user services. The events fired for adding goods and for ending the
 * purchase are read back from the server as text records, and their fixed columns are checked.
 * Teardown stops the bridge, then the server, then closes and drops the database.
 */
package ru.vallera.pos.prismabridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import prisma.PrismaStandIn;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.InsertType;
import ru.vallera.pos.check.PositionEntity;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.settings.PrismaSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.techprocess.TechProcessEventsImpl;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.viki.user.VikiUserService;

/**
 * The Prisma bridge as the program starts it: with Prisma on in the settings it subscribes to the
 * tech-process events and the purchase's events reach the Prisma stand-in as fixed-width records.
 * Own database (the offline-message table is read on connect).
 */
class VikiPrismaBridgeImplTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;
	private PrismaStandIn prisma;
	private VikiPrismaBridgeImpl bridge;

	@AfterEach
	void drop() {
		// The bridge stops before the server it writes to, and the database handler closes before
		// its database is dropped.
		bridge.stop();
		prisma.stop();
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void purchaseEventsReachPrisma() throws Exception {
		prisma = new PrismaStandIn(0);
		PrismaSettings prismaSettings = SettingsManager.getSettings(PrismaSettings.class);
		prismaSettings.getConfig().setProperty("usePrisma", true);
		prismaSettings.getConfig().setProperty("serverAddress", "127.0.0.1");
		// The port the server actually took is read back with getPort and written into the
		// settings.
		prismaSettings.getConfig().setProperty("serverPort", prisma.getPort());
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_prisma_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());

		PurchaseEntity purchase = new PurchaseEntity();
		purchase.setNumber(12L);
		purchase.setPositions(new ArrayList<>());
		purchase.setCheckSumEnd(5000L);
		UserEntity cashier = new UserEntity();
		cashier.setName("Иванова");
		// The check service answers only getCheckOrNextCheckStub, with this purchase, and the user
		// service only getCurrentUser, with this cashier; any other call returns null.
		CheckService checks = proxy(CheckService.class, "getCheckOrNextCheckStub", purchase);
		VikiUserService users = proxy(VikiUserService.class, "getCurrentUser", cashier);
		TechProcessEventsImpl events = new TechProcessEventsImpl();
		events.start();
		bridge = new VikiPrismaBridgeImpl(checks, events, users, db);
		bridge.start();
		// The first record after start must begin with KKM.
		assertTrue(prisma.take(5000).startsWith("KKM"), "cash switched on");

		PositionEntity position = new PositionEntity().setName("Спички").setItem("123").setQnty(2000L).setPriceEnd(2500L);
		position.setInsertType(InsertType.Scanner);
		// One add-goods event yields two records, taken in order; columns 9–12 carry their codes,
		// "4" and then "67", padded to four characters.
		events.eventAddGoods(purchase, position);
		String start = prisma.take(5000);
		String add = prisma.take(5000);
		assertNotNull(add);
		assertEquals("4   ", start.substring(9, 13), start);
		assertEquals("67  ", add.substring(9, 13), add);
		// Columns 63–72 hold the check number 12, and columns 73–75 the position number, which
		// must be 1 even though the position is not yet in the purchase's list.
		assertEquals("12", add.substring(63, 73).trim(), add);
		assertTrue(add.contains("Иванова") && add.contains("Спички"), add);
		assertEquals("1", add.substring(73, 76).trim(), "first position number: " + add);

		// The position is added to the purchase only before the end event.
		purchase.getPositions().add(position);
		events.eventPurchaseEnd(purchase);
		String end = prisma.take(5000);
		assertEquals("5   ", end.substring(9, 13), end);
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, String method, Object answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
				(p, m, a) -> m.getName().equals(method) ? answer : null);
	}
}
