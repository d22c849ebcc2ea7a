/*
 * Each test creates its own database in start: a random db_name in a temp properties file, a
 * DBServiceImpl over it, and a UsersDAO whose createRolesAndRightsIfNotExist runs before it is
 * returned. drop runs after every test, closes the service's handler and removes that database.
 * One test reads the defaults back (the owner with its rights, and the any-card role before and
 * after division mode). The other creates a user, changes it by guid, finds it by PIN and by card,
 * and deletes it with its role.
 */
package ru.vallera.pos.user.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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
import ru.vallera.pos.user.UserEntity;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserRole;

/**
 * Users, roles and rights against the local PostgreSQL, in a database of its own.
 */
class UsersDAOTest {
	@TempDir
	Path dir;
	/**
	 * Both fields are set by start and read by drop, so every test calls start first.
	 */
	private DatabaseSettings settings;
	private DBServiceImpl db;

	private UsersDAO start() throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_users_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		UsersDAO dao = new UsersDAO(db);
		// Creates the default roles, rights and users that the first test reads back.
		dao.createRolesAndRightsIfNotExist();
		return dao;
	}

	@AfterEach
	void drop() {
		// The service's own pool is closed before the drop so its connections do not keep the
		// database open.
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void defaultUsersAndRolesAreCreatedAndReadBack() throws Exception {
		UsersDAO dao = start();
		// The default PIN finds the owner, whose role guid maps back to VikiUserRole.OWNER.
		UserEntity owner = dao.getUserByPassword("1234");
		assertNotNull(owner);
		assertEquals(VikiUserRole.OWNER, VikiUserRole.getRoleByGuid(owner.getRole().getGuid()));
		assertTrue(owner.getRole().getRights().contains(VikiRight.SETTINGS));
		// The any-card role is ANY_CARD_SUPER by default and becomes ANY_CARD_ADMIN once division
		// mode is switched on.
		assertEquals(VikiUserRole.ANY_CARD_SUPER, dao.getAnyCardUserRole());
		dao.updateUserDivisionMode(true);
		assertEquals(VikiUserRole.ANY_CARD_ADMIN, dao.getAnyCardUserRole());
	}

	@Test
	void userIsCreatedChangedAndDeletedWithItsRole() throws Exception {
		UsersDAO dao = start();
		// A UserInfo with no guid yet is stored as a new user; the returned guid is used for every
		// later lookup.
		long guid = dao.updateUser(new UserInfo().setTabNum("7").setName("Ivanova").setPin("5555").setRights(EnumSet.of(VikiRight.SALE)),
				EnumSet.of(VikiRight.SALE));
		UserEntity user = dao.getUserByGuid(guid);
		assertEquals("Ivanova", user.getName());
		assertEquals(EnumSet.of(VikiRight.SALE), user.getRole().getRights());
		assertEquals(guid, dao.getUserByPassword("5555").getGuid());

		// Built from the stored user, so it keeps the guid and updateUser changes that record; the
		// name and card are new and the rights are replaced by REFUND alone.
		UserInfo changed = new UserInfo(user).setName("Petrova").setCardNumber("77").setRights(EnumSet.of(VikiRight.REFUND));
		dao.updateUser(changed, EnumSet.of(VikiRight.SALE));
		user = dao.getUserByCard("77");
		assertEquals("Petrova", user.getName());
		assertEquals(EnumSet.of(VikiRight.REFUND), user.getRole().getRights());

		// Deletion reports true, and afterwards the guid lookup returns null.
		assertTrue(dao.deleteUserAndItsRole(new UserInfo(user)));
		assertNull(dao.getUserByGuid(guid));
	}
}
