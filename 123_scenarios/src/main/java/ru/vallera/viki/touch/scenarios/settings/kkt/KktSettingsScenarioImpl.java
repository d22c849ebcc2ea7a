/*
 * Builds and keeps current the settings page for the connected fiscal printer. The page covers
 * registration and re-registration, tech reset and archive clearing, OISM and OKP host and port,
 * Wi-Fi and driver connection, print options and the logo. init only registers callbacks for
 * services, which may arrive later. executeSynced builds the item tree once in initPage, then
 * calls refreshFields before showing the page, as onResume also does, so titles, descriptions and
 * enabled and visible flags are recomputed from a fresh fp.getInfo() on each display. Item actions
 * either start injected scenarios or write straight to the printer.
 */
package ru.vallera.viki.touch.scenarios.settings.kkt;

import java.util.Arrays;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.pirit.PiritInfo;
import ru.vallera.pos.serial.StartModuleConfig;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.DeviceInfo;
import ru.vallera.pos.start.StartSystemInfo;
import ru.vallera.pos.start.VikiDevice;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.common.SelectPrintTypeScenario;
import ru.vallera.viki.core.scenarios.loader.CynelinUpdaterScenario;
import ru.vallera.viki.core.scenarios.settings.kkt.ChangeKKTConnectionTypeScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.CloseFNScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.FNTechResetScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktConnectWiFiScenario;
import ru.vallera.viki.core.scenarios.settings.kkt.KktSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktWiFiSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.LogoOperationScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.RegistrationSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.SearchWiFiPrinterScenario;
import ru.vallera.viki.core.scenarios.settings.kkt.SettingsResetScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.executors.CoreExecutor;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.keyboard.KeyboardLayout;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization;
import ru.vallera.viki.gwt.entities.Entity;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.NetworkPortSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.start.configuration.Constants;
import ru.cynelin.start.services.comproxy.ComProxyService;
import ru.cynelin.start.services.driver.VikiDriverService;

/**
 * The annotation names the FISCAL_PRINTER_NOT_AVAILABLE state; the methods below call fp without
 * null checks.
 */
@ForbiddenStates({ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE})
public class KktSettingsScenarioImpl implements KktSettingsScenario, CommonSettingsScenario {

	// services
	private FiscalPrinter fp;
	// users, vikiDriver and comProxy start null and are filled by the callbacks registered in
	// init.
	private VikiUserService users;
	private VikiDriverService vikiDriver;
	private ComProxyService comProxy;
	// entities
	private SettingsPageEntity page;
	// These items are kept as fields because refreshFields rewrites their titles, descriptions and
	// enabled and visible flags on every display; they stay null until initPage runs.
	private RunnableSettingsItem printerRegistration;
	private RunnableSettingsItem changeRegistrationInfo;
	private RunnableSettingsItem unregister;
	private RunnableSettingsItem settingsReset;
	private SettingsGroupItem techResetGroup;
	private SettingsGroupItem registrationGroup;
	// Kept so the host and port setters can show the value read back from the printer after each
	// write.
	private EditableSettingsItem oismHost;
	private RunnableSettingsItem oismPort;
	private BaseSettingsItem<?> okpHost;
	private BaseSettingsItem<?> okpPort;
	private BaseSettingsItem<?> oismGroup;
	// Read once in init; positions numbering and print type are read from and written to this
	// object, not to fp.
	private CashSettings cashSettings;
	private RunnableSettingsItem printType;
	private RunnableSettingsItem wifi;
	private RunnableSettingsItem changeConnectType;

	// scenarios
	@Use
	private RegistrationSettingsScenario fnRegistrationScenario;
	@Use
	private CynelinUpdaterScenario cynelinUpdaterScenario;
	@Use
	private CloseFNScenario closeFNScenario;
	@Use
	private FNTechResetScenario techReset;

	@UI
	private DialogManager dialogManager;
	@UI
	private SettingsPlaceManager settingsManager;
	@Use
	private SelectPrintTypeScenario printTypeSelectorScenario;
	@Use
	private KktConnectWiFiScenario wiFiScenario;
	@Use
	private KktWiFiSettingsScenario wiFiSettingsScenario;
	@Use
	private SearchWiFiPrinterScenario searchWiFiPrinterScenario;
	@Use
	private LogoOperationScenario logoOperationScenario;
	@Use
	private SettingsResetScenario settingsResetScenario;
	@Use
	private ChangeKKTConnectionTypeScenario changeKKTConnectionTypeScenario;

	@Override
	public void init() {
		// getBeanWhenAvailable only registers a callback, and nothing here waits for it, so each
		// field is set whenever its bean is delivered.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, printer -> this.fp = printer);
		VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, s -> this.users = s);
		VikiBundleManager.getBeanWhenAvailable(VikiDriverService.class, s -> this.vikiDriver = s);
		VikiBundleManager.getBeanWhenAvailable(ComProxyService.class, s -> this.comProxy = s);
		this.cashSettings = SettingsManager.getSettings(CashSettings.class);
	}

	@Override
	public String getHeaderTitle()
	{
		return V.L("Settings.KKT");
	}

	@Override
	public void executeSynced()
	{
		// The page tree is built only on the first run; later runs reuse the same item objects and
		// only refresh them.
		if (page == null) {
			initPage();
		}
		// refreshFields runs before showSettingPage so the page is shown with current flags; a
		// failure in either ends the scenario instead of showing the page.
		try {
			refreshFields();
			settingsManager.showSettingPage(page);
		}
		catch (Exception e) {
			completeScenario();
		}
	}

	// Creates every item once and wires its action to a method here or to an injected scenario.
	// The items placed in groups are the same objects held in fields, so later setters in
	// refreshFields change what the page shows.
	private void initPage()
	{
		changeRegistrationInfo = new RunnableSettingsItem(
				V.L("Settings.Printer.ReRegistrationNoFN"),
				V.L("Settings.Printer.ReRegistration.Hint"),
				this::changeRegistrationInfo);
		// The title is empty here because refreshFields sets it from isFiscalMode before the page
		// is first shown.
		printerRegistration = new RunnableSettingsItem(
				"",
				this::checkArchiveAndRegister
		);
		unregister = new RunnableSettingsItem(
				V.L("Settings.Printer.TechReset"),
				V.L("Settings.Printer.CloseAndClearFN"),
				this::unregister
		);
		settingsReset = new RunnableSettingsItem(V.L("Settings.Printer.SettingsReset"), settingsResetScenario::run);

		// This local variable shadows the FNTechResetScenario field, which is why the action is
		// written as this.techReset::run.
		RunnableSettingsItem techReset = new RunnableSettingsItem(
				V.L("Settings.Printer.DoClear"),
				V.L("Settings.Printer.DoClear.Description"),
				this.techReset::run
		);

		// The archive is cleared only from the dialog's confirm callback; the other callback just
		// closes the dialog.
		RunnableSettingsItem clearArchive = new RunnableSettingsItem(
				V.L("Settings.Printer.ResetFN"),
				V.L("Settings.Printer.ResetFN.Hint"),
				() -> dialogManager.showDialog(DialogsFiscalization.warnClearFNArchive(dialogManager::closeDialog, this::clearFNArchive))
		);

		registrationGroup = new SettingsGroupItem(V.L("Settings.Printer.Registration.Group"),
				changeRegistrationInfo, printerRegistration, unregister);
		techResetGroup = new SettingsGroupItem(V.L("Settings.Printer.Clear.Group"),
				techReset, clearArchive);

		// This snapshot only sets build-time visibility; refreshFields later recomputes the same
		// flags from a fresh getInfo.
		FiscalPrinterInfo fpInfo = fp.getInfo();
		// Only the OISM host and port are editable; the OKP values are read-only descriptions. A
		// null port from the printer is shown as an empty string. The host editor uses the English
		// layout plus '.', and typed text loses its scheme and one trailing slash before it is
		// written.
		oismGroup = new SettingsGroupItem(
				V.L("Settings.Printer.Marked.Group"),
				new SettingsGroupItem(
						V.L("Settings.Printer.OISM.Group"),
						(oismHost = new EditableSettingsItem(
								V.L("Settings.KKT.Host"),
								StringUtils.trimToEmpty(fp.getOismHost()),
								s -> setOISMAddress(cleanOismAddress(s)))
						).setKeyboardTask(ShowKeyboardTask.stringTask(KeyboardLayout.ENG, '.')),
						(oismPort = new NetworkPortSettingsItem(
								V.L("Settings.KKT.Port"),
								String.valueOf(ObjectUtils.defaultIfNull(fp.getOismPort(), "")),
								this::setOISMPort))
				)
						.setAdditionalStyle("-column -borderless"),
				new SettingsGroupItem(
						V.L("Settings.Printer.OKP.Group"),
						okpHost = new BaseSettingsItem<>(V.L("Settings.KKT.Host"), StringUtils.trimToEmpty(fp.getOkpHost())),
						okpPort = new BaseSettingsItem<>(V.L("Settings.KKT.Port"), String.valueOf(ObjectUtils.defaultIfNull(fp.getOkpPort(), "")))
				)
						.setAdditionalStyle("-column -borderless")
		)
				.setVisible(fpInfo.useFfd12());

		SettingsGroupItem settingsGroup = new SettingsGroupItem(V.L("Settings.AboutDevice.PrinterSettings"));
		// Failures while building these items are swallowed. Fields assigned after the failing
		// step, such as printType or changeConnectType, stay null. Because addItems is the last
		// call, settingsGroup then reaches the page without these items, and the next
		// refreshFields throws, so executeSynced ends the scenario.
		try
		{
			// wi-fi подключение
			wifi = new RunnableSettingsItem(getWiFiScenarioTitle(), getWiFiScenarioDescription(), getWiFiScenario()::run)
					.setSkin(UISkins.SETTINGS_WIFI_PRINTER)
					.setVisible(fpInfo.getFiscalModel().isCynelinPrinter() || fpInfo.hasWiFiHardware());

			// Offered only on a standalone installation whose printer model is not a real printer.
			RunnableSettingsItem cynelinUpdater = new RunnableSettingsItem(V.L("Settings.ConnectVikiPrint"), this::connectVikiPrint)
					.setSkin(UISkins.SETTINGS_SERIAL)
					.setVisible(StartProductInfo.getInstance().isStandalone() && !fpInfo.getFiscalModel().isRealPrinter());

			// This toggle writes to cashSettings, while the narrow-paper toggle below writes to
			// the printer through setUseNarrowPaper.
			ToggleSettingsItem checkPositionsNumbering = new ToggleSettingsItem(V.L("Settings.SaleRules.PositionsNumbering"),
					cashSettings::setPositionsNumbering, cashSettings.isPositionsNumbering())
					.setVisible(fpInfo.getFiscalModel().isVikiPrint() && fpInfo.useFN());

			ToggleSettingsItem useNarrowPaper = new ToggleSettingsItem(V.L("Settings.SaleRules.UseNarrowPaper"),
					this::setUseNarrowPaper, fp.isUseNarrowPaper())
					.setVisible(fpInfo.getFiscalModel().isVikiPrint80() && fpInfo.getFirmware().isNarrowPaperSupported());

			printType = new RunnableSettingsItem(V.L("Settings.SaleRules.PrintType"),
					cashSettings.getPrintType().getDescription(),
					printTypeSelectorScenario::run);

			// Queried once, this flag decides whether put-logo is clickable and which description
			// it gets; the supported description carries the printer's logo width and height.
			boolean allowGraphics = fp.allowPrintGraphics();
			RunnableSettingsItem putLogo = new RunnableSettingsItem(
					V.L("Settings.SaleRules.PutLogo"),
					() -> logoOperationScenario.runWith(LogoOperationScenario.OperationType.PUT_LOG))
					.setSkin(UISkins.SETTINGS_PUT_LOGO)
					.setEnabled(allowGraphics)
					.setDescription(allowGraphics
							? V.L("Settings.SaleRules.PutLogo.Format", fp.getLogoWidth(), fp.getLogoHeight())
							: V.L("Settings.SaleRules.PutLogo.Unsupported"));

			RunnableSettingsItem removeLogo = new RunnableSettingsItem(
					V.L("Settings.SaleRules.RemoveLogo"),
					() -> logoOperationScenario.runWith(LogoOperationScenario.OperationType.REMOVE_LOGO))
					.setSkin(UISkins.SETTINGS_REMOVE_LOGO);

			// Смена типа подключения драйвера
			changeConnectType = new RunnableSettingsItem(V.L("Settings.ConnectTypeDriverChange"), changeKKTConnectionTypeScenario::run)
					.setSkin(UISkins.SETTINGS_TYPE_PRINTER);

			// The outer group is visible only when at least one direct child is visible. The check
			// runs once, after each child's setVisible above, and refreshFields does not redo it.
			settingsGroup.addItems(
					new SettingsGroupItem(wifi, changeConnectType)
							.setAdditionalStyle("-column -hide-border")
							.setVisible(fpInfo.getFiscalModel().isCynelinPrinter() || fpInfo.hasWiFiHardware()),
					printType,
					new SettingsGroupItem(checkPositionsNumbering, useNarrowPaper)
							.setAdditionalStyle("-column -hide-border"),
					cynelinUpdater,
					new SettingsGroupItem(
							V.L("Settings.SaleRules.Logo"),
							putLogo, removeLogo)
							.setAdditionalStyle("-column")
							.setVisible(fp.allowLogo())
			)
					.setVisible(settingsGroup.getItems().stream().anyMatch(BaseSettingsItem::isVisible));
		}
		catch (Exception ignored)
		{}


		// Top-level order on the page: registration, settings reset, OISM/OKP, tech reset, then
		// printer settings.
		page = new SettingsPageEntity(new SettingsGroupItem(Arrays.asList(
				registrationGroup,
				settingsReset,
				oismGroup,
				techResetGroup,
				settingsGroup
		)));
	}

	private void setUseNarrowPaper(boolean value)
	{
		fp.setUseNarrowPaper(value);
	}

    private void connectVikiPrint()
	{
		// Only the dialog's confirm callback starts the updater, with
		// ExitReason.CONNECT_VIKIPRINT; the other callback just closes the dialog.
		dialogManager.showDialog(DialogsFiscalization.connectVikiPrint(
				dialogManager::closeDialog,
				() -> cynelinUpdaterScenario.runWith(ExitReason.CONNECT_VIKIPRINT)));
	}

    // A Cynelin printer gets a title that depends on whether it is already connected over the
    // network; any other model gets the search title.
    private String getWiFiScenarioTitle()
    {
        FiscalPrinterInfo fpInfo = fp.getInfo();
        if (fpInfo.getFiscalModel().isCynelinPrinter()) {
            return fpInfo.isConnectByNetwork() ? V.L("Settings.Printer.ConnectionParameters")
                    : V.L("Settings.Printer.ConnectToWiFi");
        }
        return V.L("Settings.Printer.SearchWiFiPrinter");
    }

    // Returns empty for models that are neither Cynelin printers nor have Wi-Fi hardware.
    // Otherwise it reads the configured printer port: the literal WIFI, or any value that does not
    // match PORT_NOT_WIFI, counts as a network connection, and only a matching port is described
    // by its physical link.
    private String getWiFiScenarioDescription()
    {
        FiscalPrinterInfo fpInfo = fp.getInfo();
        if (!fpInfo.getFiscalModel().isCynelinPrinter() && !fpInfo.hasWiFiHardware()) {
            return "";
        }
        String port = StringUtils.trimToEmpty(StartModuleConfig.getProviderPort(Constants.FISCAL_PRINTER, Constants.VIKI_PRINT));
        return "WIFI".equals(port) || !PiritInfo.PORT_NOT_WIFI.matcher(port).matches()
                ? V.L("Settings.Printer.NetworkConnected")
                : getPhysicalConnectionInfo(port);
    }

    private String getPhysicalConnectionInfo(String port)
    {
        return port.startsWith("TCP")
                ? V.L("Settings.Printer.VikiDriverConnection") + "\nПорт\u00A0подключения:\u00A0"
                + getVikiDriverPorts(port)
                : V.L("Settings.Printer.ComPortConnected", port);
    }

    private String getVikiDriverPorts(String port)
    {
        return StartSystemInfo.getIpAddress() + ":" + StringUtils.substringAfterLast(port, ":");
    }

    // Non-real printer models get the printer search. A real printer already connected over the
    // network gets its Wi-Fi settings; otherwise it gets the connect-to-Wi-Fi scenario.
    // refreshFields re-picks this on every display, so the action follows the current connection
    // state.
    @NotNull
    private Scenario<?, ?> getWiFiScenario()
    {
        FiscalPrinterInfo fpInfo = fp.getInfo();
        if (!fpInfo.getFiscalModel().isRealPrinter())
            return searchWiFiPrinterScenario;

        return fpInfo.isConnectByNetwork() ? wiFiSettingsScenario : wiFiScenario;
    }

    // Runs the write through CoreExecutor.runAsync. On success and on failure alike, the finally
    // block reloads the host from the printer into the description, so the item shows the stored
    // value rather than the typed one. On failure, the exception message is first shown in an
    // error dialog.
    private void setOISMAddress(String address)
	{
		CoreExecutor.runAsync(() -> {
			try
			{
				fp.setOismHost(address);
				return;
			}
			catch (Exception e)
			{
				dialogManager.showDialog(DialogsCommons.getErrorGotItBad(V.L("Dialogs.Error"), e.getMessage(), dialogManager::closeDialog));
			}
			finally
			{
				oismHost.setDescription(StringUtils.trimToEmpty(fp.getOismHost()));
			}
		}, getClass());
	}

	private String cleanOismAddress(String address)
	{
		address = StringUtils.removeStartIgnoreCase(address, "http://");
		address = StringUtils.removeStartIgnoreCase(address, "https://");
		address = StringUtils.removeEnd(address, "/");
		return address;
	}

	// Integer.parseInt runs before anything is written, so an empty or non-numeric value throws
	// NumberFormatException and the port is not changed; on success the description is reloaded
	// from the printer.
	private void setOISMPort(String port)
	{
		fp.setOismPort(Integer.parseInt(port));
		oismPort.setDescription(
				String.valueOf(ObjectUtils.defaultIfNull(fp.getOismPort(), ""))
		);
	}

	// Recomputes every dynamic item from a fresh FiscalPrinterInfo and the current user rights,
	// between showing and hiding a spinner. It is called on each display and after the archive is
	// cleared.
	private void refreshFields()
	{
		dialogManager.showSpinner(V.L("Settings.Printer.Request"));
		// True when no shift is open or the user holds SHIFTS. It gates both registration and
		// unregister, which get the access-denied description when it is false.
		boolean closeShiftAvailable = !fp.isShiftOpen() || users.checkUserRights(Collections.singleton(VikiRight.SHIFTS));
		printType.setDescription(cashSettings.getPrintType().getDescription());

		FiscalPrinterInfo fpInfo = fp.getInfo();
		// The Wi-Fi item's action and description are reset here, not only at build time, so they
		// follow connection changes.
		wifi.setOnAction(getWiFiScenario()::run)
				.setDescription(getWiFiScenarioDescription())
                .setVisible(fpInfo.getFiscalModel().isCynelinPrinter() || fpInfo.hasWiFiHardware());
		// This item is shown only for Cynelin printers when both driver services exist. A service
		// that has not arrived yet counts as absent.
		changeConnectType
				.setDescription(fp.getInfo().isUseComProxy()
						? V.L("Settings.AboutDevice.ComProxy")
						: V.L("Settings.AboutDevice.VikiDriver"))
				.setVisible(fpInfo.getFiscalModel().isCynelinPrinter()
						&& Optional.ofNullable(vikiDriver).map(VikiDriverService::exists).orElse(false)
						&& Optional.ofNullable(comProxy).map(ComProxyService::exists).orElse(false));

		VikiFiscalModel fiscalModel = fpInfo.getFiscalModel();
		boolean isFiscalMode = fpInfo.isFiscalMode();

		// The description set on the next line is always overwritten by one of the branches below;
		// only this title survives.
		printerRegistration.setTitle(isFiscalMode ? V.L("Settings.Printer.ReRegistrationWithFN") : V.L("Settings.Printer.Registration"));
		printerRegistration.setDescription(isFiscalMode ? V.L("Settings.Printer.CloseFN") : "");

		// на MINI_10 регистрация доступна только с ФН, поддерживающим ФФД 1.2
		if (DeviceInfo.is(VikiDevice.MINI_10) && !isFiscalMode && !fpInfo.getMaxFfdFnVersion().isSupported(FFDVersion.FFD_v1_2))
		{
			// This branch disables registration even for users who hold SHIFTS.
			printerRegistration.setEnabled(false);
			printerRegistration.setDescription(V.L("Settings.Printer.FNAbsentVersion"));
		}
		else
		{
			// Example: with a shift open and no SHIFTS right, closeShiftAvailable is false, so the
			// item is disabled with the access-denied text. With the right in fiscal mode it reads
			// CloseFN; outside fiscal mode the description is empty.
			printerRegistration.setEnabled(closeShiftAvailable)
					.setDescription(closeShiftAvailable
							? isFiscalMode ? V.L("Settings.Printer.CloseFN") : ""
							: V.L("Settings.Users.AccessDenied"));
		}

		registrationGroup.setEnabled(fpInfo.useFN());
		// setDescription reads the isEnabled value just set on the same group, so the enabled flag
		// must be set first; registrationGroup's description below follows the same order. The
		// group is visible only on VikiPrint models with a test FN.
		techResetGroup
				.setEnabled(fpInfo.useFN())
				.setDescription(techResetGroup.isEnabled() ? "" : V.L("Settings.Printer.AdditinalKitRequired"))
				.setVisible(fiscalModel.isVikiPrint() && fpInfo.isTestFN());
        registrationGroup.setDescription(registrationGroup.isEnabled() ? "" : V.L("Settings.Printer.FNAbsent"));

		// Unregister appears only in fiscal mode; with a closed FN it is titled as a KKT reset
		// and, when allowed, has no description.
		unregister.visibleProperty().set(isFiscalMode);
		unregister.setTitle(fpInfo.isFNClosed() ? V.L("Settings.Printer.KKTReset") : V.L("Settings.Printer.TechReset"));
		unregister.setEnabled(closeShiftAvailable)
				.setDescription(closeShiftAvailable
						? fpInfo.isFNClosed() ? "" : V.L("Settings.Printer.CloseAndClearFN")
						: V.L("Settings.Users.AccessDenied"));

		// Visible outside fiscal mode, or once the FN is closed.
		settingsReset.setVisible(!isFiscalMode || fpInfo.isFNClosed());

		// Shown only in fiscal mode, for an FN that is registered and not yet closed.
		changeRegistrationInfo.visibleProperty().set(isFiscalMode && fpInfo.isFNRegistered() && !fpInfo.isFNClosed());
		changeRegistrationInfo.setDescription(V.L("Settings.Printer.ReRegistration.Hint"));

		// Re-read from the printer on each refresh; null ports become empty strings.
		oismHost.setDescription(StringUtils.trimToEmpty(fp.getOismHost()));
		oismPort.setDescription(String.valueOf(ObjectUtils.defaultIfNull(fp.getOismPort(), "")));
		okpHost.setDescription(StringUtils.trimToEmpty(fp.getOkpHost()));
		okpPort.setDescription(String.valueOf(ObjectUtils.defaultIfNull(fp.getOkpPort(), "")));

		// Replaces the build-time visibility, now also hiding the group on Mercury models.
		oismGroup.setVisible(fpInfo.useFfd12() && !fiscalModel.isMercury());
        // The registration group is shown only for real printer models.
        registrationGroup.setVisible(fiscalModel.isRealPrinter());
		dialogManager.hideSpinner();
	}

	// Closes the FN without UI. An empty Optional counts as not closed, and only a confirmed close
	// goes on to the tech reset.
	private void unregister()
	{
		boolean fnHasClosed = closeFNScenario.silent()
				.orElse(false);
		if(!fnHasClosed)
			return;

		techReset.run();
	}

	// With a closed FN this closes and shuts down; otherwise it opens the registration scenario.
	private void changeRegistrationInfo()
	{
		if (fp.getInfo().isFNClosed())
			closeFNScenario.closeAndShutdown();
		else
			fnRegistrationScenario.run();
	}

	// A new registration starts only when the FN is neither registered nor closed; any other state
	// goes to close-and-shutdown.
	private void checkArchiveAndRegister()
	{
		if(!fp.getInfo().isFNRegistered() && !fp.getInfo().isFNClosed())
			fnRegistrationScenario.run();
		else
			closeFNScenario.closeAndShutdown();
	}

	// Confirm callback of the archive warning dialog. On success the dialog is closed and the
	// fields refreshed, and refreshFields hides the spinner when it finishes; on failure the FN
	// archive alert is shown.
	private void clearFNArchive()
	{
		dialogManager.showSpinner(V.L("Settings.Printer.Clear"));
		try
		{
			fp.clearFN();
			dialogManager.closeDialog();
			refreshFields();
		}
		catch (Exception e)
		{
			dialogManager.showDialog(DialogsFiscalization.alertFNArchive(dialogManager::closeDialog));
		}
	}

	@Override
	public void onFinishEvent()
	{
		completeScenario();
	}

	// Repeats the refresh-and-show of executeSynced, plus updateHead. It reuses page and its
	// items, so it relies on initPage having already run.
	@Override
	public void onResume()
	{
		try {
			refreshFields();
			settingsManager.showSettingPage(page);
			updateHead();
		} catch (Exception e){
			completeScenario();
		}
	}

}
