/*
 * Puts goods-weight-config.xml under config/plugins of the working directory when it is missing.
 * It then gives the catalog a fresh database with one weighed product and its price, and checks
 * that CatalogServiceImpl decodes a weight barcode into that product and weight. setUp records
 * what it created, so tearDown removes only the copied file and only a config folder it made
 * itself. tearDown then drops the database.
 */
package ru.vallera.pos.catalog.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductWeightEntity;
import ru.vallera.viki.dependencies.ApplicationContextProvider;

/**
 * A weight barcode is decoded by the mask of the shipped goods-weight-config.xml, which the program reads
 * from config/plugins of its working folder.
 */
class WeightBarcodeTest {
	private static final Path CONFIG = Paths.get("config", "plugins", "goods-weight-config.xml");
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;
	private boolean configCopied;
	private boolean configDirMade;

	@BeforeEach
	void setUp() throws Exception {
		if (!Files.exists(CONFIG)) {
			// This is checked before createDirectories, so a config folder that existed before the
			// test is never deleted.
			configDirMade = !Files.exists(Paths.get("config"));
			Files.createDirectories(CONFIG.getParent());
			// The copy comes from the test class path.
			try (InputStream in = getClass().getResourceAsStream("/config/plugins/goods-weight-config.xml")) {
				Files.copy(in, CONFIG);
			}
			configCopied = true;
		}
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_weight_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
	}

	@AfterEach
	void tearDown() throws Exception {
		if (configCopied) {
			Files.delete(CONFIG);
		}
		if (configDirMade) {
			FileUtils.deleteDirectory(new File("config"));
		}
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void decodesItemAndWeightByMask() {
		db.getHandler().getTransactionTemplate().voidTransaction(() -> {
			db.getHandler().getJdbcTemplate().update("INSERT INTO cg_measure (code, name) VALUES ('кг', 'кг')");
			// Precision 0.001 with measure кг makes the product weighed; the discriminator selects
			// ProductWeightEntity.
			db.getHandler().getJdbcTemplate().update("INSERT INTO cg_product (item, name, discriminator, precision, measure_code) VALUES ('00123', 'Сыр', 'ProductWeightEntity', 0.001, 'кг')");
			db.getHandler().getJdbcTemplate().update("INSERT INTO cg_price (product_item, price, price_number) VALUES ('00123', 59000, 1)");
		});
		CatalogServiceImpl catalog = new CatalogServiceImpl(db);
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(CatalogService.class, () -> catalog);
		context.refresh();
		// The catalog is registered and the context is handed to ApplicationContextProvider before
		// start. Code that looks up CatalogService through the provider therefore gets this
		// instance.
		new ApplicationContextProvider().setApplicationContext(context);
		catalog.start();

		// The asserts show item 00123 and weight 01250, read as 1250, taken from the digits after
		// the prefix 22.
		ProductWeightEntity cheese = assertInstanceOf(ProductWeightEntity.class, catalog.processBarcode("2200123012505"));
		assertEquals("00123", cheese.getItem());
		assertEquals(1250L, cheese.getWeight());
		// The same layout with item 00999, which is not in cg_product, gives null.
		assertNull(catalog.processBarcode("2200999012505"));
	}
}
