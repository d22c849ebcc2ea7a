/*
 * Loads a small catalog into a fresh PostgreSQL database, exports it through ExcelExportProducts
 * and reads the workbook back with Apache POI to check it. Each test gets its own database, named
 * by setUp and dropped by dropDatabase. Rows go in with plain SQL before CatalogServiceImpl
 * starts, so the export sees data the catalog did not write itself. The data finder's export
 * records are parsed one by one into the report, which writes goods-export.xlsx into the temp
 * folder. The assertions locate cells by ExportColumn ordinals, so the sheet layout must follow
 * that enum's order.
 */
package ru.vallera.pos.catalog.service.start.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.catalog.service.CatalogServiceImpl;

/**
 * The catalog of the program's database is written to a goods xlsx and read back from it.
 */
class GoodsExcelExportTest {
	/**
	 * JUnit gives each test a fresh temporary folder; it holds both the database properties and
	 * the exported workbook.
	 */
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;

	@BeforeEach
	void setUp() throws Exception {
		Path properties = dir.resolve("database.properties");
		// A random UUID with its hyphens removed leaves only hex digits, so every run gets its own
		// database name made of letters, digits and underscores.
		Files.writeString(properties, "db_name=test_export_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
	}

	@AfterEach
	void dropDatabase() {
		// The service's own handler is closed first; PostgreSQL refuses to drop a database that
		// still has open sessions, and dropConnections ends any that remain.
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void exportsGoodsToXlsxThatReadsBack() throws Exception {
		// The three inserts share one transaction, so the catalog started below sees all of them
		// committed.
		db.getHandler().getTransactionTemplate().voidTransaction(() -> {
			db.getHandler().getJdbcTemplate().update("INSERT INTO cg_product (item, name, discriminator, precision, tax) VALUES "
					+ "('1', 'Молоко', 'ProductPieceEntity', 1, 3), ('2', 'Сыр', 'ProductWeightEntity', 0.001, 2)");
			// Prices are in kopecks: 8990 for item 1 is expected back as 89.90 in the sheet.
			db.getHandler().getJdbcTemplate().update("INSERT INTO cg_price (product_item, price, price_number) VALUES ('1', 8990, 1), ('2', 59000, 1)");
			db.getHandler().getJdbcTemplate().update("INSERT INTO cg_barcode (barcode, product_item, count) VALUES ('4600000000011', '1', 1000)");
		});
		CatalogServiceImpl catalog = new CatalogServiceImpl(db);
		catalog.start();

		ExcelExportProducts report = new ExcelExportProducts();
		catalog.getDataFinder().getExportProducts().stream().map(ExportProductsRecord::parse).forEach(report::addRecord);
		Path file = report.store(dir, "goods-export.xlsx");

		Map<String, Row> rows = new HashMap<>();
		DataFormatter text = new DataFormatter();
		try (XSSFWorkbook workbook = new XSSFWorkbook(file.toFile())) {
			// Rows are keyed by the text of their ITEM cell; DataFormatter gives the cell as it is
			// displayed, so item 1 is found under "1" whether the cell holds text or a number.
			workbook.getSheetAt(0).forEach(row -> rows.put(text.formatCellValue(row.getCell(ExportColumn.ITEM.ordinal())), row));
			assertEquals("Молоко", text.formatCellValue(rows.get("1").getCell(ExportColumn.NAME.ordinal())));
			assertEquals("4600000000011", text.formatCellValue(rows.get("1").getCell(ExportColumn.BARCODE.ordinal())));
			assertEquals(89.90, rows.get("1").getCell(ExportColumn.PRICE.ordinal()).getNumericCellValue(), 0.001);
			// Item 2 was inserted as a ProductWeightEntity, so its weight flag is exported as the
			// number 1.
			assertEquals(1.0, rows.get("2").getCell(ExportColumn.ISWEIGHT.ordinal()).getNumericCellValue());
		}
	}
}
