/*
 * Runs three settings pages in the real scenario framework, with SettingsUi supplying the mocked
 * UI managers: sale rules with the tax mode, the OFD provider choice, and a user's rights stored
 * in a temporary Postgres database. Each test starts the root scenario in its own thread. The test
 * thread then answers the pages and dialogs the scenario shows, finishes the scenarios, and checks
 * what was persisted or returned.
 */
package ru.vallera.viki.touch.scenarios.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.EnumSet;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cynelin.start.services.commandline.CommandLineService;
import ru.cynelin.start.services.db.DBServiceImpl;
import ru.cynelin.start.services.db.DatabaseSettings;
import ru.cynelin.start.services.db.PostgresService;
import ru.cynelin.start.services.db.init.PostgresDBHandler;
import ru.vallera.pos.user.service.VikiUserServiceImpl;
import ru.vallera.viki.touch.scenarios.settings.users.UserCardScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.users.UserEditScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.users.UserRightsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.users.UserSettingsScenarioImpl;
import ru.vallera.viki.user.UserInfo;
import ru.vallera.viki.user.VikiRight;

import ru.cynelin.start.configuration.Constants;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.touch.scenarios.settings.ofd.OfdProviderSettingsScenarioImpl;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.firmware.FiscalPrinterFirmware;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.OfdProviderSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.loyal.StartLoyalService;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.ChangeTaxModeScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.ChangeTaxSelectTypeScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.SaleRulesScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.SearchSettingsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.SelectGoodsAttributeScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.SelectRoundingRateScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.SelectTaxScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.agents.AvailableAgentsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.sale_rules.hotkeys.PaymentsHotKeysScenarioImpl;
import ru.vallera.viki.user.VikiUserService;

/**
 * Settings pages run as the program runs them: through the scenario framework, the user's clicks
 * coming in through the UI managers.
 */
class SettingsPagesTest {

	@Test
	void saleRuleAndTaxModeAreChangedOnTheSaleRulesPageAndSaved() throws Exception {
		// The mocked printer reports an FN and firmware with several tax modes, and it offers
		// exactly DEFAULT and SIMPLIFIED_INCOME; the test later picks the second.
		FiscalPrinterInfo info = mock(FiscalPrinterInfo.class);
		when(info.useFN()).thenReturn(true);
		FiscalPrinterFirmware firmware = mock(FiscalPrinterFirmware.class);
		when(firmware.isManyTaxModes()).thenReturn(true);
		when(info.getFirmware()).thenReturn(firmware);
		when(info.getTaxModes()).thenReturn(EnumSet.of(TaxMode.DEFAULT, TaxMode.SIMPLIFIED_INCOME));
		when(info.getWorkModes()).thenReturn(EnumSet.noneOf(ru.vallera.pos.fiscalprinter.WorkMode.class));
		// The last declared FFDVersion constant, whatever that is.
		when(info.getFfdVersion()).thenReturn(FFDVersion.values()[FFDVersion.values().length - 1]);
		FiscalPrinter fp = mock(FiscalPrinter.class);
		when(fp.getInfo()).thenReturn(info);
		when(fp.getLicenseState(anyInt())).thenReturn(new LicenseState(8, true, false));
		VikiUserService users = mock(VikiUserService.class);
		// Granting this right is what lets the tax mode item be asserted as enabled below.
		when(users.checkUserRight(VikiRight.TAX_SYSTEM_CHANGE)).thenReturn(true);
		SettingsUi.beans(Map.of(FiscalPrinter.class, fp, VikiUserService.class, users,
				StartLoyalService.class, mock(StartLoyalService.class), CheckService.class, mock(CheckService.class),
				TechProcessInterface.class, mock(TechProcessInterface.class)));

		SettingsUi ui = new SettingsUi();
		SaleRulesScenarioImpl saleRules = new SaleRulesScenarioImpl();
		// Every sub-scenario is joined so the sale rules page's @Use fields get filled; a scenario
		// left out of this list would leave its field null.
		ui.join(saleRules, new ChangeTaxModeScenarioImpl(), new ChangeTaxSelectTypeScenarioImpl(), new SelectTaxScenarioImpl(),
				new SelectRoundingRateScenarioImpl(), new AvailableAgentsScenarioImpl(), new SearchSettingsScenarioImpl(),
				new PaymentsHotKeysScenarioImpl(), new SelectGoodsAttributeScenarioImpl());
		// run() blocks until the page is left, hence its own thread; it is awaited after
		// onFinishEvent.
		Future<?> run = SettingsUi.inUiThread(() -> saleRules.run());

		SettingsPageEntity page = ui.page(V.L("Settings.SaleRules.UseOutflow"));
		ToggleSettingsItem outflow = SettingsUi.item(page, V.L("Settings.SaleRules.UseOutflow"));
		// Flips whatever value was loaded and reads the new value back, so the test holds for
		// either starting value.
		outflow.onChangeProperty().setFromClient(!outflow.get());
		boolean outflowWanted = outflow.get();
		RunnableSettingsItem taxMode = SettingsUi.item(page, V.L("Settings.SaleRules.TaxMode.Selected"));
		assertTrue(taxMode.getEnabled().get());
		// The tax mode action opens a select box and waits for the answer, so it runs off the test
		// thread; the test picks SIMPLIFIED_INCOME through the box, and only then can click
		// complete.
		Future<?> click = SettingsUi.inUiThread(taxMode.getOnAction());
		SettingsUi.choose(ui.dialog(SelectBoxEntity.class), TaxMode.SIMPLIFIED_INCOME.getLabel());
		click.get(10, TimeUnit.SECONDS);
		// The item's description already shows the chosen mode's label before anything is saved.
		assertEquals(TaxMode.SIMPLIFIED_INCOME.getLabel(), taxMode.getDescriptionText());

		saleRules.onFinishEvent();
		run.get(10, TimeUnit.SECONDS);
		assertEquals(Optional.empty(), ScenarioExecutionManager.getCurrentScenario());

		// A new CashSettings load reads the persisted values, so both the toggle and the tax mode
		// must have been written when the page finished.
		CashSettings saved = new CashSettings().load();
		assertEquals(outflowWanted, saved.isUseOutflow());
		assertEquals(TaxMode.SIMPLIFIED_INCOME, saved.getDefaultTaxMode());
	}

	@Test
	void ofdProviderPageRefusesAnIncompleteProviderAndGivesTheChosenOne() throws Exception {
		// Copies the provider file from the test resources into the program's config folder and
		// loads it, so OfdProviderSettings holds its contents before the scenario starts.
		Path config = Constants.PATH_CONFIG;
		Files.createDirectories(config);
		try (InputStream in = getClass().getResourceAsStream("/ofd/ofd_provider.properties")) {
			Files.copy(in, config.resolve("ofd_provider.properties"), StandardCopyOption.REPLACE_EXISTING);
		}
		SettingsManager.getSettings(OfdProviderSettings.class).load();
		SettingsUi ui = new SettingsUi();
		OfdProviderSettingsScenarioImpl ofd = new OfdProviderSettingsScenarioImpl();
		ui.join(ofd);
		// The scenario starts from an empty OfdProvider and, once left, returns the chosen
		// provider as an Optional.
		Future<Optional<OfdProvider>> run = SettingsUi.inUiThread(() -> ofd.runWith(new OfdProvider()));

		// Manual input followed at once by finishing must not end the scenario: a simple dialog
		// appears and run stays unfinished.
		SettingsUi.press(ui.dialog(ListBoxEntity.class), V.L("Settings.OFD.OtherProvider"));
		SettingsUi.choose(ui.dialog(SelectBoxEntity.class), V.L("Settings.OFD.ManualInput"));
		SettingsPageEntity page = ui.page(V.L("Settings.OFD.Full"));
		ofd.onFinishEvent();
		// Only waits for the dialog; it is never answered, and the page's items are still used
		// afterwards.
		ui.dialog(SimpleDialogEntity.class);
		assertFalse(run.isDone());

		// The Full item's action runs directly on the test thread, and the list box shown next is
		// answered again, this time with a provider from the copied file.
		SettingsUi.<RunnableSettingsItem>item(page, V.L("Settings.OFD.Full")).getOnAction().run();
		SettingsUi.press(ui.dialog(ListBoxEntity.class), V.L("Settings.OFD.OtherProvider"));
		SettingsUi.choose(ui.dialog(SelectBoxEntity.class), "First OFD");
		ofd.onFinishEvent();

		// orElseThrow fails the test if no provider came back; id, host, port and INN must match
		// the chosen entry.
		OfdProvider provider = run.get(10, TimeUnit.SECONDS).orElseThrow();
		assertEquals("first", provider.getId());
		assertEquals("127.0.0.1", provider.getHost());
		assertEquals(7777, provider.getPort());
		assertEquals("7709364346", provider.getInn());
	}

	@Test
	void usersPageGivesAUserARightThatIsSaved(@TempDir Path dir) throws Exception {
		Path properties = dir.resolve("database.properties");
		// A random database name (the UUID's 32 hex digits without hyphens) keeps repeated runs
		// apart; the database is dropped in finally.
		Files.writeString(properties, "db_name=test_settings_users_" + UUID.randomUUID().toString().replace("-", ""));
		DatabaseSettings settings = new DatabaseSettings(properties);
		DBServiceImpl db = new DBServiceImpl(new PostgresService(settings), new CommandLineService());
		try {
			VikiUserServiceImpl users = new VikiUserServiceImpl(db);
			// The cashier starts with SALE only, so REFUND below is the one right the page adds.
			users.loginAsOwner();
			UserInfo cashier = users.createUser(new UserInfo().setTabNum("7").setName("Ivanova").setPin("5555").setRights(EnumSet.of(VikiRight.SALE)));
			FiscalPrinterInfo info = mock(FiscalPrinterInfo.class);
			// Only the FFD version is stubbed on the mocked printer.
			when(info.getFfdVersion()).thenReturn(FFDVersion.NON_FFD);
			FiscalPrinter fp = mock(FiscalPrinter.class);
			when(fp.getInfo()).thenReturn(info);
			SettingsUi.beans(Map.of(VikiUserService.class, users, FiscalPrinter.class, fp));

			SettingsUi ui = new SettingsUi();
			UserSettingsScenarioImpl usersPage = new UserSettingsScenarioImpl();
			ui.join(usersPage, new UserEditScenarioImpl(), new UserRightsScenarioImpl(), new UserCardScenarioImpl());
			Future<?> run = SettingsUi.inUiThread(() -> usersPage.run());

			SettingsPageEntity list = ui.page(cashier.getNameForList());
			// Opening the user and then its rights each show a page and wait, so each click gets
			// its own thread while the test thread answers the next page.
			Future<?> openUser = SettingsUi.inUiThread(SettingsUi.<RunnableSettingsItem>item(list, cashier.getNameForList()).getOnAction());
			SettingsPageEntity card = ui.page(V.L("Settings.Users.Rights"));
			Future<?> openRights = SettingsUi.inUiThread(SettingsUi.<RunnableSettingsItem>item(card, V.L("Settings.Users.Rights")).getOnAction());
			SettingsPageEntity rights = ui.page(VikiRight.REFUND.getDescription());
			// Turns REFUND on as a change coming from the client.
			SettingsUi.<ToggleSettingsItem>item(rights, VikiRight.REFUND.getDescription()).onChangeProperty().setFromClient(true);
			// Each completeCurrentScenario is followed by waiting on the thread of the page it
			// left, innermost first: rights, then the user card, then the list.
			ScenarioExecutionManager.completeCurrentScenario();
			openRights.get(10, TimeUnit.SECONDS);
			ScenarioExecutionManager.completeCurrentScenario();
			openUser.get(10, TimeUnit.SECONDS);
			ScenarioExecutionManager.completeCurrentScenario();
			run.get(10, TimeUnit.SECONDS);

			// Reading the cashier back through the user service shows SALE and REFUND, so the new
			// right was stored, not just toggled.
			assertEquals(EnumSet.of(VikiRight.SALE, VikiRight.REFUND), users.getUserInfo(cashier).getRights());
		} finally {
			// The handler is closed first, and the remaining connections are dropped before the
			// drop, since Postgres will not drop a database that still has connections.
			db.getHandler().close();
			try (PostgresDBHandler postgres = new PostgresDBHandler(settings)) {
				postgres.dropConnections(settings.getDBName());
				postgres.dropDatabaseIfExists(settings.getDBName());
			}
		}
	}
}
