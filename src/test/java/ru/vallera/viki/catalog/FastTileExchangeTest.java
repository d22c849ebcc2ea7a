/*
 * setUp gives each test a fresh database and a JDBC connection in autocommit, and dropDatabase
 * closes both and removes the database. The test builds one tab and three tiles and writes them to
 * JSON with FastTileData.save. It loads them back through callbacks: clear first, then CatalogDAO
 * writes for groups and for tiles. It reads the tiles back by position and the tab straight from
 * its table.
 */
package ru.vallera.viki.catalog;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.viki.catalog.exchange.FastTileData;
import ru.vallera.viki.catalog.tiles.CatalogTile;
import ru.vallera.viki.catalog.tiles.CatalogTileGroup;
import ru.vallera.viki.catalog.tiles.TileType;
import ru.vallera.viki.gwt.core.client.dto.GroupTile;
import ru.vallera.viki.gwt.core.client.dto.ProductTile;
import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.core.client.dto.TileGroup;
import ru.vallera.viki.gwt.core.client.dto.TileProduct;

/**
 * Quick tiles go out to JSON and come back into an empty tiles table of the program's database.
 */
class FastTileExchangeTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;
	/**
	 * Owned by the test and closed first in dropDatabase, before the handler and the drop.
	 */
	private Connection connection;

	@BeforeEach
	void setUp() throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_tiles_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		connection = db.getHandler().getDataSource().getConnection();
		// Each DAO statement commits at once, so the final query, which runs through the handler's
		// JdbcTemplate on another connection, sees the rows.
		connection.setAutoCommit(true);
	}

	@AfterEach
	void dropDatabase() throws SQLException {
		connection.close();
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void exportsTilesToJsonAndImportsThemIntoEmptyCatalog() throws SQLException {
		CatalogTileGroup tab = new CatalogTileGroup(0, 3, 3).setName("Напитки");
		Tile milk = new ProductTile(0, 1, 0, 1, new TileProduct().setItem("1").setName("Молоко").setAmount(2000L));
		// Group tile with id 9; the bread tile's first argument places it in that group.
		Tile bakery = new GroupTile(0, 0, 1, 3, (TileGroup) new TileGroup().setGroupId(9).setName("Хлеб"));
		Tile bread = new ProductTile(9, 2, 2, 8, new TileProduct().setItem("2").setName("Батон"));
		String json = FastTileData.INSTANCE.save(Collections.singletonList(tab),
				group -> group == 0 ? Arrays.asList(milk, bakery) : Collections.singletonList(bread));

		CatalogDAO dao = new CatalogDAO(connection);
		// Each callback rethrows SQLException unchecked, so a failed write aborts load and fails
		// the test with the original cause.
		FastTileData.INSTANCE.load(json, dao::clear, item -> null, group -> {
			try {
				dao.updateTileGroup(group);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		}, tile -> {
			try {
				dao.updateOrInsertTileWithImage(tile);
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
		});

		// Looks the tile up with the same position object that went into the export.
		CatalogTile milkTile = dao.getCatalogTile((ProductTile) milk);
		assertEquals(TileType.PRODUCT, milkTile.getType());
		assertEquals("1", milkTile.getProductItem());
		assertEquals(2000L, milkTile.getAmount());
		CatalogTile group = dao.getCatalogTile((GroupTile) bakery);
		assertEquals(TileType.GROUP, group.getType());
		assertEquals("Хлеб", group.getShortName());
		// Uses the group id read back from the stored group tile rather than the 9 used on export,
		// so the lookup follows whatever id the import gave the group.
		CatalogTile breadTile = dao.getCatalogTile(new ProductTile(group.getGroupId(), 2, 2, 8, new TileProduct()));
		assertEquals("2", breadTile.getProductItem());
		// Reads the tab table directly to check that exactly one tab is stored at order 0, under
		// its name.
		List<String> tabNames = db.getHandler().getJdbcTemplate().queryForList("SELECT name FROM vs_catalog_tile_groups WHERE order_number = 0", String.class);
		assertEquals(Collections.singletonList("Напитки"), tabNames);
	}
}
