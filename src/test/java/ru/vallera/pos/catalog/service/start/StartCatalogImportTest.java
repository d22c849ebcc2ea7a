/*
 * Wires StartCatalogServiceImpl with its own database, a ProductLimitsService and a context
 * holding the catalog and mocked collaborators. It feeds the catalog exchange files through
 * eventGoodsFileCreated and round-trips goods through an xlsx. importGoodsFile writes the lines in
 * cp1251, then polls until the input file is gone and the processed file exists; that is the only
 * signal the import has finished. setUp starts the limits service before the catalog; dropDatabase
 * closes the handler and drops the database.
 */
package ru.vallera.pos.catalog.service.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import ru.cynelin.start.server.kontur_market.KonturMarketConnector;
import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.catalog.ProductEntity;
import ru.vallera.pos.catalog.limits.ProductLimitsService;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.start.StartConstants;
import ru.vallera.viki.dependencies.ApplicationContextProvider;

/**
 * Goods come into the program's catalog from a "$$$" exchange file and from a goods xlsx, and go out to
 * an xlsx, through StartCatalogServiceImpl as the program wires it (a database of its own on the local
 * PostgreSQL; product types from the config defaults on the class path).
 */
class StartCatalogImportTest {
	/**
	 * The exchange file is written in this charset.
	 */
	private static final Charset CP1251 = Charset.forName("cp1251");
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;
	private StartCatalogServiceImpl catalog;

	@BeforeEach
	void setUp() throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_goods_import_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		ProductLimitsService limits = new ProductLimitsService(db);
		// The second constructor argument is null; the limits service goes third.
		catalog = new StartCatalogServiceImpl(db, null, limits);
		GenericApplicationContext context = new GenericApplicationContext();
		context.registerBean(CatalogService.class, () -> catalog);
		context.registerBean(CheckService.class, () -> mock(CheckService.class));
		context.registerBean(KonturMarketConnector.class, () -> mock(KonturMarketConnector.class));
		context.refresh();
		// The context goes to ApplicationContextProvider before start, so code that looks the
		// catalog up through it sees this instance.
		new ApplicationContextProvider().setApplicationContext(context);
		limits.start();
		catalog.start();
	}

	@AfterEach
	void dropDatabase() {
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	private void importGoodsFile(String... lines) throws Exception {
		File goods = dir.resolve("goods.txt").toFile();
		FileUtils.writeLines(goods, CP1251.name(), java.util.Arrays.asList(lines));
		Path processed = dir.resolve("goods_processed.txt");
		catalog.eventGoodsFileCreated(goods, processed);
		// At most 300 checks 100 ms apart, about 30 seconds in all.
		for (int i = 0; i < 300 && (goods.exists() || !Files.exists(processed)); i++) {
			Thread.sleep(100);
		}
		// Both conditions must hold: the input file is gone and the processed file is present.
		assertTrue(!goods.exists() && Files.exists(processed), "the goods file was not processed");
	}

	@Test
	void importsExchangeFileSkippingMalformedLineAndFindsGoods() throws Exception {
		// Events of GoodsFileHandler are captured to prove that the malformed line is logged as an
		// error.
		Logger log = (Logger) LoggerFactory.getLogger(GoodsFileHandler.class);
		ListAppender<ILoggingEvent> events = new ListAppender<>();
		events.start();
		log.addAppender(events);
		try {
			// The first two lines are headers, and the tax rates and tax groups come before the
			// goods. G1 is a group line, and 1001 carries two barcodes separated by a comma. The
			// 1003 line stops after the group field, so it has fewer fields than the other goods
			// lines.
			importGoodsFile("##@@&&", "#", "$$$ADDTAXRATES", "1;НДС 10%;НДС 10%;;1000;2", "$$$ADDTAXGROUPRATES", "1;1;1",
					"$$$ADDQUANTITY",
					"G1;;Молочное;;;;;;;;;;;;;;0;;;;;",
					"1001;4601234567893,4601234567894;Молоко 1л;;89.90;;;;;;;;;;;G1;1;;;;;;1",
					"1002;4607000000015;Кефир;;65.50;;;;;;;;;;;G1;1;;;;;;1",
					"1003;4607000000022;Сметана;;120.00;;;;;;;;;;;G1");
		} finally {
			// The appender is detached in finally, so a failed import leaves nothing on the shared
			// logger.
			log.detachAppender(events);
		}

		// The second barcode of 1001 finds the product as well.
		ProductEntity milk = catalog.getGoodsByBarCode("4601234567894");
		assertNotNull(milk);
		assertEquals("1001", milk.getItem());
		assertEquals("Молоко 1л", milk.getName());
		// 89.90 is stored as 8990.
		assertEquals(8990L, milk.getPrice().getPrice());
		// Lowercase кеф finds Кефир, so the name search here ignores case.
		assertEquals(Collections.singletonList("1002"), catalog.getGoodsByNameLike("кеф", 0, 10).stream()
				.map(p -> p.getItem()).collect(Collectors.toList()));
		// The malformed line is not imported.
		assertNull(catalog.getGoodsByItem("1003"));
		assertEquals("Кефир", catalog.searchTileProduct("1002").getName());
		assertNull(catalog.searchTileProduct("1003"), "an item not in the catalog has no tile");
		assertTrue(events.list.stream().anyMatch(e -> e.getLevel() == Level.ERROR
				&& e.getFormattedMessage().contains("1003;4607000000022")), "the malformed line is logged");
	}

	@Test
	void exportsGoodsToXlsxAndImportsThemBack() throws Exception {
		importGoodsFile("$$$ADDTAXRATES", "1;НДС 10%;НДС 10%;;1000;2", "$$$ADDTAXGROUPRATES", "1;1;1",
				"$$$ADDQUANTITY", "1001;4601234567893;Молоко 1л;;89.90;;;;;;;;;;;;1;;;;;;1");
		// The export file is written into the temp folder.
		Path exported = catalog.excelExportProducts(dir);
		catalog.deleteAllProducts();
		assertNull(catalog.getGoodsByBarCode("4601234567893"));

		// This is checked first, so the import folder is removed only if this test created it.
		boolean importDirMade = !Files.exists(StartConstants.IMPORTDATA_CATALOG);
		try {
			catalog.importFromExcel(Collections.singleton(exported));
		} finally {
			if (importDirMade) {
				FileUtils.deleteDirectory(StartConstants.IMPORTDATA_CATALOG.toFile());
			}
		}
		ProductEntity milk = catalog.getGoodsByBarCode("4601234567893");
		assertNotNull(milk);
		assertEquals("Молоко 1л", milk.getName());
		// The price survives the export and re-import as 8990.
		assertEquals(8990L, milk.getPrice().getPrice());
	}
}
