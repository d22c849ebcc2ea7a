package ru.vallera.viki.dependencies;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.context.support.GenericXmlApplicationContext;

import ru.vallera.pos.cards.CardsService;
import ru.vallera.pos.catalog.CatalogService;
import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.catalog.StartCatalogService;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.lottery.LotterySettings;
import ru.cynelin.start.services.db.DBService;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;

/**
 * The start's Spring contexts against the local PostgreSQL: the base context refreshes, the
 * database is prepared the way ScenarioLoader does it, and the modules context (a child of the
 * base one) hands its beans out through VikiBundleManager.
 */
class SpringConfigurationTest {
	@TempDir
	Path dir;
	private DatabaseSettings settings;

	@AfterEach
	void dropDatabase() {
		new ApplicationContextProvider().setApplicationContext(null);
		new ApplicationBaseContextProvider().setApplicationContext(null);
		try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
			postgres.dropConnections(settings.getDBName());
			postgres.dropDatabaseIfExists(settings.getDBName());
		}
	}

	@Test
	void baseContextPreparesDatabaseAndModulesContextServesBeans() throws Exception {
		Path properties = dir.resolve("database.properties");
		Files.writeString(properties, "db_name=test_" + UUID.randomUUID().toString().replace("-", ""));
		settings = new DatabaseSettings(properties);
		AtomicReference<CardsService> cards = new AtomicReference<>();
		VikiBundleManager.getBeanWhenAvailable(CardsService.class, cards::set);

		GenericXmlApplicationContext base = new GenericXmlApplicationContext();
		base.load("spring/base_configuration.xml");
		base.registerBeanDefinition("databaseSettings", BeanDefinitionBuilder.genericBeanDefinition(DatabaseSettings.class)
				.addConstructorArgValue(properties).setLazyInit(true).getBeanDefinition());
		base.refresh();
		base.getBean(DBService.class).prepareDatabase(VikiBundleManager.getBean(PostgresService.class));

		// the lottery module asks its partner server for products when created: point it at this machine
		SettingsManager.getSettings(LotterySettings.class).getConfig().setString("base_url", "http://127.0.0.1:9");
		GenericXmlApplicationContext modules = new GenericXmlApplicationContext();
		modules.setParent(base);
		modules.load("spring/modules.xml");
		modules.refresh();

		assertNotNull(VikiBundleManager.getBean(VikiUserService.class));
		assertSame(base.getBean(DBService.class), VikiBundleManager.getBean(DBService.class));
		assertSame(modules.getBean(CardsService.class), cards.get());
		// one catalog service answers both lookups, and the check service is the start one
		assertSame(VikiBundleManager.getBean(StartCatalogService.class), VikiBundleManager.getBean(CatalogService.class));
		assertNotNull(VikiBundleManager.getBean(CheckService.class));
		modules.close();
		base.close();
	}
}
