/*
 * Creates a fresh database per run, named from a random UUID, and saves two card categories with
 * number ranges through CardsServiceImpl. It then refreshes the ranges and looks cards up by
 * number. drop closes the service's handler first, then drops connections and the database through
 * a separate handler.
 */
package ru.vallera.pos.cards.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.cards.common.CardRange;
import ru.vallera.pos.cards.CardsDAO;

/**
 * Discount cards found by number against the local PostgreSQL, in a database of its own.
 */
class CardsServiceImplTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;

	@AfterEach
	void drop() {
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void cardIsFoundByNumberInItsCategoryRange() throws Exception {
		Path properties = dir.resolve("database.properties");
		// Hyphens are removed so the UUID fits an unquoted database name.
		Files.writeString(properties, "db_name=test_cards_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		// the discount action that uses the category (a loyalty table) keeps it on refresh
		db.getHandler().getTransactionTemplate().voidTransaction(() -> db.getHandler().getJdbcTemplate()
				.update("INSERT INTO discounts_action_plugin_property (name, value) VALUES ('categories[0]', 'action-1')"));
		CardsServiceImpl cards = new CardsServiceImpl(new CardsDAO(db));
		// DC0100 to DC0199 is a range of 100 numbers sharing one prefix.
		cards.saveCardCategoryWithRanges("action-1", Collections.singleton(CardRange.from("DC0100", "DC0199")));
		// The second range is given as start 7000 and a count of 10.
		cards.saveCardCategoryWithRanges("unused", Collections.singleton(CardRange.from("7000", 10)));
		cards.refreshCardRanges();

		// The part from '=' on is dropped, and DC0150 lies inside DC0100..DC0199.
		assertEquals("DC0150", cards.findCardByNumber("DC0150=2512"));
		// DC0199 is the last number of the range and still matches.
		assertEquals(Collections.singleton("action-1"), cards.getApplicableCategories("DC0199"));
		assertNull(cards.findCardByNumber("DC0200"));
		// 7005 lies in the second range, but no action property references that category, so after
		// refresh it finds nothing.
		assertNull(cards.findCardByNumber("7005"));
		// The two bounds have different letter prefixes.
		assertThrows(IllegalArgumentException.class, () -> CardRange.from("DC01", "XX09"));
	}
}
