/*
 * Each test builds its own database and a VikiUserServiceImpl over it, and drop removes the
 * database afterwards. The service keeps a current user between calls, so each test is a sequence
 * in which every login, relogin or logout changes what checkUserRight answers next. The first test
 * runs with division mode off: PIN login is refused, loginAsOwner and any card log in with all
 * rights. The second turns division mode on and off: cashiers get in only with it on, limited to
 * their own rights, and an unknown barcode gets the any-card admin role.
 */
package ru.vallera.pos.user.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.UserLoginResult;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserRole;

/**
 * Login by PIN and card, rights of the current user and the division mode, against the local PostgreSQL.
 */
class VikiUserServiceImplTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;

	/**
	 * No roles or users are created here; the test works with what the service has on a fresh
	 * database.
	 */
	private VikiUserServiceImpl start() throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_viki_users_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		return new VikiUserServiceImpl(db);
	}

	@AfterEach
	void drop() {
		// Closes the service's pool before dropping, so only stray connections are left for
		// dropConnections.
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void ownerAndAnyCardGetAllRightsWithoutDivision() throws Exception {
		VikiUserServiceImpl users = start();
		// An unknown PIN is denied and leaves no current user, so no right is granted.
		assertEquals(UserLoginResult.DENIED, users.loginByPin("0000").getLoginResult());
		assertNull(users.getCurrentUser());
		assertFalse(users.checkUserRight(VikiRight.SALE));

		// Without division mode even the owner's PIN is refused by loginByPin; loginAsOwner is the
		// way in.
		assertEquals(UserLoginResult.DENIED, users.loginByPin("1234").getLoginResult());
		assertEquals(UserLoginResult.LOGGED, users.loginAsOwner().getLoginResult());
		assertEquals(VikiUserRole.OWNER, users.getCurrentUserInfo().getRole());
		assertTrue(users.checkUserRights(EnumSet.of(VikiRight.SETTINGS, VikiRight.SALE)));
		// Logging in as owner while the owner is already current reports RELOGGED, not LOGGED.
		assertEquals(UserLoginResult.RELOGGED, users.loginAsOwner().getLoginResult());

		// Without division mode any card number logs in, is kept as the current card, and grants
		// SETTINGS.
		UserInfo anyCard = users.loginByCard("123456");
		assertEquals(UserLoginResult.LOGGED, anyCard.getLoginResult());
		assertEquals("123456", users.getCurrentUserInfo().getCardNumber());
		assertTrue(users.checkUserRight(VikiRight.SETTINGS));
		// After logout no current user remains, so rights checks fail again.
		users.logout();
		assertFalse(users.checkUserRight(VikiRight.SALE));
	}

	@Test
	void cashiersLogInOnlyInDivisionModeWithTheirRights() throws Exception {
		VikiUserServiceImpl users = start();
		// No rights are given, so the created cashier is expected to get exactly the default
		// cashier rights.
		UserInfo cashier = users.createUser(new UserInfo().setName("Ivanova").setPin("5555").setCardNumber("77"));
		// Keeps only the rights mapped to true and gathers them into an EnumSet, so the comparison
		// with the default set ignores order.
		assertEquals(VikiRight.getDefaultCashiersRights(), users.getAllRightsForUser(cashier).entrySet().stream()
				.filter(e -> e.getValue()).map(e -> e.getKey()).collect(java.util.stream.Collectors.toCollection(() -> EnumSet.noneOf(VikiRight.class))));

		users.setUserDivisionMode(false);
		assertFalse(users.isUserDivisionMode());
		// With division mode off the cashier's own PIN is refused.
		assertEquals(UserLoginResult.DENIED, users.loginByPin("5555").getLoginResult());

		users.setUserDivisionMode(true);
		assertTrue(users.isUserDivisionMode());
		// With division mode on the cashier's card logs them in as themselves, with SALE but
		// without PRICE_CHANGE.
		assertEquals(UserLoginResult.LOGGED, users.loginByCard("77").getLoginResult());
		assertEquals(cashier.getGuid(), users.getCurrentUser().getGuid());
		assertTrue(users.checkUserRight(VikiRight.SALE));
		assertFalse(users.checkUserRight(VikiRight.PRICE_CHANGE));

		// A barcode with no matching user gets ANY_CARD_ADMIN: price changes are allowed, settings
		// are not.
		users.loginByBarcode("999");
		assertEquals(VikiUserRole.ANY_CARD_ADMIN, users.getCurrentUserInfo().getRole());
		assertTrue(users.checkUserRight(VikiRight.PRICE_CHANGE));
		assertFalse(users.checkUserRight(VikiRight.SETTINGS));

		// The user is found by the tab number on the UserInfo that createUser returned; once
		// deleted, the PIN is refused again.
		assertTrue(users.deleteUser(users.findUserInfoByTabNumber(cashier.getTabNum())));
		assertEquals(UserLoginResult.DENIED, users.loginByPin("5555").getLoginResult());
	}
}
