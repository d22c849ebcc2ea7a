/*
 * Drives the settings pages for the bank terminal, scales, date and time and device information
 * through their scenarios on a UI thread. Each test registers the service it needs with
 * SettingsUi.beans, joins the page scenario to the sub-scenarios it opens, and starts page.run
 * through SettingsUi.inUiThread, keeping the future. It then finds the page and its items by V.L
 * strings, acts on them as the client would, and answers select boxes with SettingsUi.choose,
 * checking the service and SettingsManager after each step. Finally, onFinishEvent ends the page,
 * and the test checks that no scenario is still current.
 */
package ru.vallera.viki.touch.scenarios.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import ru.cynelin.key.CynelinKeyData;
import ru.cynelin.start.services.commandline.CommandLine;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.driver.VikiDriverService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.services.time.TimeService;
import ru.vallera.bundles.BundleManager;
import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.BankImpl;
import ru.vallera.pos.bank.emulator.BankEmulatorPlugin;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.scales.Scales;
import ru.vallera.pos.scales.ScalesImpl;
import ru.vallera.pos.scales.ScalesPlugin;
import ru.vallera.pos.settings.BankSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.launcher.browser.BrowserFactory;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.touch.daemons.USBStorageDaemon;
import ru.vallera.viki.touch.scenarios.settings.about.AboutDeviceScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.about.AboutFRScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.about.LegalInformationScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.about.LicensesInformationScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.date.DateTimeSettingsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.bank.BankOperationsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.bank.BankTerminalSettingsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.bank.SelectBankTerminalScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.scales.ScalesSettingsScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.scales.ScalesPropertiesScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.scales.ScalesTareScenarioImpl;
import ru.vallera.viki.touch.scenarios.settings.equipment.scales.SelectScaleScenarioImpl;

/**
 * Equipment, date and time and about pages, run through the scenarios as the program joins them.
 */
class DevicePagesTest {

	@Test
	void bankTerminalIsSwitchedToTheEmulatorAndBack() throws Exception {
		// The emulator has no transaction or daily log delay and is the only provider the bank
		// holds; the bank starts disabled, so turning the toggle on leads to the terminal choice.
		BankEmulatorPlugin emulator = new BankEmulatorPlugin();
		emulator.setTransactionDuration(0);
		emulator.setDailyLogDuration(Duration.ZERO);
		BankImpl bank = new BankImpl(null, Map.of(emulator.getProvider(), emulator), null);
		bank.setEnabled(false);
		SettingsUi.beans(Map.of(Bank.class, bank));
		SettingsUi ui = new SettingsUi();
		BankTerminalSettingsScenarioImpl page = new BankTerminalSettingsScenarioImpl();
		ui.join(page, new SelectBankTerminalScenarioImpl(), new BankOperationsScenarioImpl());
		// run blocks while the page is open, so it goes to the UI thread, and its future is joined
		// only after onFinishEvent.
		Future<?> run = SettingsUi.inUiThread(() -> page.run());

		SettingsPageEntity shown = ui.page(V.L("Settings.BankTerminal.UseBankTerminal"));
		ToggleSettingsItem use = SettingsUi.item(shown, V.L("Settings.BankTerminal.UseBankTerminal"));
		// Turning the toggle on waits for the select box answer, so it also runs on the UI thread;
		// this thread answers the dialog and then joins click with a 20 s limit.
		Future<?> click = SettingsUi.inUiThread(() -> use.onChangeProperty().setFromClient(true));
		SettingsUi.choose(ui.dialog(SelectBoxEntity.class), emulator.getReadableName());
		click.get(20, TimeUnit.SECONDS);
		RunnableSettingsItem model = SettingsUi.item(shown, V.L("Settings.BankTerminal.Model"));
		assertTrue(bank.isEnabled());
		assertEquals("emulator", bank.getBankTerminal().getProvider());
		assertEquals(emulator.getReadableName(), model.getDescriptionText());
		assertEquals("emulator", SettingsManager.getSettings(BankSettings.class).getCurrentBankProvider());

		// The Model item's action reopens the terminal choice; picking EXTERNAL makes the terminal
		// external and stores external as the provider.
		click = SettingsUi.inUiThread(model.getOnAction());
		SettingsUi.choose(ui.dialog(SelectBoxEntity.class), V.L("Settings.BankTerminal.EXTERNAL"));
		click.get(20, TimeUnit.SECONDS);
		assertTrue(bank.getBankTerminal().isExternal());
		assertEquals("external", SettingsManager.getSettings(BankSettings.class).getCurrentBankProvider());
		assertEquals(V.L("Settings.BankTerminal.EXTERNAL"), model.getDescriptionText());

		page.onFinishEvent();
		run.get(10, TimeUnit.SECONDS);
		// An empty current scenario shows that finishing the page also unwound the sub-scenarios
		// it opened.
		assertEquals(Optional.empty(), ScenarioExecutionManager.getCurrentScenario());
	}

	@Test
	void scalesProviderIsChosenOnTheScalesPage() throws Exception {
		// Plugin mock with provider cynelin_format, shown as Cynelin, whose search reports success
		// for any arguments; it is the only provider the scales service holds.
		ScalesPlugin plugin = mock(ScalesPlugin.class);
		when(plugin.getProvider()).thenReturn("cynelin_format");
		when(plugin.getReadableName()).thenReturn("Cynelin");
		when(plugin.search(any(), anyList())).thenReturn(true);
		ScalesImpl scales = new ScalesImpl(Map.of("cynelin_format", plugin));
		scales.setEnabled(false);
		// CommandLine, ComProxyService and VikiDriverService are registered as mocks beside the
		// scales for the page's scenarios.
		SettingsUi.beans(Map.of(Scales.class, scales, CommandLine.class, mock(CommandLine.class),
				ComProxyService.class, mock(ComProxyService.class), VikiDriverService.class, mock(VikiDriverService.class)));
		SettingsUi ui = new SettingsUi();
		ScalesSettingsScenarioImpl page = new ScalesSettingsScenarioImpl();
		ui.join(page, new SelectScaleScenarioImpl(), new ScalesTareScenarioImpl(), new ScalesPropertiesScenarioImpl());
		Future<?> run = SettingsUi.inUiThread(() -> page.run());

		SettingsPageEntity shown = ui.page(V.L("Settings.Scales.Use"));
		ToggleSettingsItem use = SettingsUi.item(shown, V.L("Settings.Scales.Use"));
		Future<?> click = SettingsUi.inUiThread(() -> use.onChangeProperty().setFromClient(true));
		SettingsUi.choose(ui.dialog(SelectBoxEntity.class), "Cynelin");
		click.get(20, TimeUnit.SECONDS);
		assertTrue(scales.isEnabled());
		assertEquals(plugin, scales.getCurrentProvider());
		assertEquals("Cynelin", SettingsUi.<RunnableSettingsItem>item(shown, V.L("Settings.Scales.Select")).getDescriptionText());
		// Choosing the provider started the plugin exactly once, since verify without a count
		// expects a single call.
		verify(plugin).start();

		// Scales are turned off again before the page finishes, returning them to their state at
		// the start of the test.
		scales.setEnabled(false);
		page.onFinishEvent();
		run.get(10, TimeUnit.SECONDS);
		assertEquals(Optional.empty(), ScenarioExecutionManager.getCurrentScenario());
	}

	@Test
	void dateAndTimeAreSetOnTheirPageAndMalformedValuesRefused() throws Exception {
		TimeService time = mock(TimeService.class);
		// The page shows the service's next date and time, so 2030-01-02 03:04 appears in the date
		// item as 02.01.2030, day first.
		when(time.getNextDateTime()).thenReturn(LocalDateTime.of(2030, 1, 2, 3, 4));
		when(time.getNextTimeZone()).thenReturn(ZoneId.of("Europe/Moscow"));
		SettingsUi.beans(Map.of(TimeService.class, time));
		SettingsUi ui = new SettingsUi();
		DateTimeSettingsScenarioImpl page = new DateTimeSettingsScenarioImpl();
		ui.join(page);
		Future<?> run = SettingsUi.inUiThread(() -> page.run());

		SettingsPageEntity shown = ui.page(V.L("Settings.DateAndTime.Date"));
		EditableSettingsItem date = SettingsUi.item(shown, V.L("Settings.DateAndTime.Date"));
		EditableSettingsItem clock = SettingsUi.item(shown, V.L("Settings.DateAndTime.Time"));
		assertEquals("02.01.2030", date.getDescriptionText());
		assertTrue(date.getEnabled().get());
		// Valid values are passed on parsed: 25.12.2030 becomes setDate(2030-12-25) and 09:30
		// becomes setTime(9:30).
		date.set("25.12.2030");
		clock.set("09:30");
		verify(time).setDate(LocalDate.of(2030, 12, 25));
		verify(time).setTime(LocalTime.of(9, 30));

		// a malformed or empty value is refused before it reaches the clock
		assertFalse(date.getApplyValidator().validate("2030-12-25"));
		assertFalse(date.getApplyValidator().validate(""));
		assertFalse(clock.getApplyValidator().validate("9.30"));
		// After the ISO form is set, exactly one setDate call exists, the earlier one, because
		// verify without a count expects a single invocation.
		date.set("2030-12-25");
		verify(time).setDate(any());

		page.onFinishEvent();
		run.get(10, TimeUnit.SECONDS);
		assertEquals(Optional.empty(), ScenarioExecutionManager.getCurrentScenario());
	}

	@Test
	void aboutPageShowsTheVersionAndNoLicenceWithoutAKey() throws Exception {
		FiscalPrinterInfo info = mock(FiscalPrinterInfo.class);
		// Only the default licences and no key are given, so the licence list should show nothing
		// active.
		when(info.getLicenses()).thenReturn(CynelinKeyData.DEFAULT_LICENSES);
		when(info.getReadableFiscalModelName()).thenReturn("Emulator");
		FiscalPrinter fp = mock(FiscalPrinter.class);
		when(fp.getInfo()).thenReturn(info);
		SettingsUi.beans(Map.of(FiscalPrinter.class, fp, CommandLine.class, mock(CommandLine.class)));
		BundleManager.add(BrowserFactory.class, mock(BrowserFactory.class));
		SettingsUi ui = new SettingsUi();
		AboutDeviceScenarioImpl about = new AboutDeviceScenarioImpl();
		ui.join(about, new LicensesInformationScenarioImpl(), new AboutFRScenarioImpl(), new LegalInformationScenarioImpl());
		// usbStorageDaemon is set by reflection before run, so the about page works with a mock
		// instead of a real daemon.
		Field daemon = AboutDeviceScenarioImpl.class.getDeclaredField("usbStorageDaemon");
		daemon.setAccessible(true);
		daemon.set(about, mock(USBStorageDaemon.class));
		Future<?> run = SettingsUi.inUiThread(() -> about.run());

		SettingsPageEntity shown = ui.page(V.L("Settings.AboutDevice.StartVersion"));
		assertEquals(StartProductInfo.getInstance().getShortVersionWithProductName(),
				SettingsUi.item(shown, V.L("Settings.AboutDevice.StartVersion")).getDescriptionText());
		// Without a key, the UUID item shows the text Не присвоен.
		assertEquals("Не присвоен", SettingsUi.item(shown, V.L("Settings.AboutDevice.UUID")).getDescriptionText());
		RunnableSettingsItem licences = SettingsUi.item(shown, V.L("Settings.AboutDevice.Licenses"));
		// Opening the licences runs the sub-scenario on the UI thread; its page is found by the
		// label of the Inactive group.
		Future<?> open = SettingsUi.inUiThread(licences.getOnAction());
		SettingsPageEntity list = ui.page(V.L("Settings.AboutDevice.Licenses.Inactive"));
		SettingsGroupItem active = SettingsUi.item(list, V.L("Settings.AboutDevice.Licenses.Active"));
		SettingsGroupItem inactive = SettingsUi.item(list, V.L("Settings.AboutDevice.Licenses.Inactive"));
		assertTrue(active.getItems().isEmpty());
		assertFalse(inactive.getItems().isEmpty());
		// Completing the current scenario closes the licences list and lets the open future finish
		// before the about page itself is ended.
		ScenarioExecutionManager.completeCurrentScenario();
		open.get(10, TimeUnit.SECONDS);

		about.onFinishEvent();
		run.get(10, TimeUnit.SECONDS);
		assertEquals(Optional.empty(), ScenarioExecutionManager.getCurrentScenario());
	}
}
