/*
 * Gives ProductLimitsService a database of its own per test and stores one night restriction
 * covering all days. It checks that sales inside that window are refused with
 * ProductLimitException and a sale outside it is allowed. setUp names the database from a random
 * UUID; dropDatabase closes the handler, then drops connections and the database.
 */
package ru.vallera.pos.catalog.limits;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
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
import ru.cynelin.utils.time.DateConverters;
import ru.vallera.pos.catalog.DayOfWeek;
import ru.vallera.pos.exception.ProductLimitException;

/**
 * Alcohol sale hours kept in the program's own database (a database of its own on the local PostgreSQL).
 */
class ProductLimitsServiceTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;
	private DBServiceImpl db;

	@BeforeEach
	void setUp() throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_limits_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
	}

	@AfterEach
	void dropDatabase() {
		db.getHandler().close();
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	private static java.util.Date at(int hour, int minute) {
		// Only hour and minute vary; every time falls on the same fixed day.
		return DateConverters.toDate(LocalDateTime.of(2026, 3, 10, hour, minute));
	}

	@Test
	void refusesAlcoholOutsideSaleHoursOnly() {
		ProductLimitsService service = new ProductLimitsService(db);
		// start runs before insertLimit.
		service.start();
		AlcoholLimitEntity night = new AlcoholLimitEntity().setDayOfWeek(DayOfWeek.allDays()).setType(RestrictionType.RESTRICTION);
		night.setGuid("night");
		night.setTimeFrom(at(23, 0));
		// The interval runs from 23:00 to 08:00 of the same day, so it crosses midnight.
		night.setTimeTo(at(8, 0));
		// A percent of zero makes the limit cover any strength, which the 4.5 case below relies
		// on.
		night.setAlcoholPercent(BigDecimal.ZERO);
		night.setCreateDate(at(0, 0));
		service.insertLimit(night);

		assertThrows(ProductLimitException.class, () -> service.checkSaleAvailable(40.0, 50000L, at(23, 30)));
		// 07:59 is one minute before the 08:00 end and is still refused.
		assertThrows(ProductLimitException.class, () -> service.checkSaleAvailable(4.5, 9000L, at(7, 59)));
		// Noon lies outside 23:00..08:00.
		assertDoesNotThrow(() -> service.checkSaleAvailable(40.0, 50000L, at(12, 0)));
	}
}
