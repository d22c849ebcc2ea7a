/*
 * Builds and shows the fiscal printer settings page. The page has a registration group, a fiscal
 * storage clear group and a printer settings group with WiFi, connection, numbering, check design
 * and logo items. The page is built once, lazily, on the first run. Before each display, including
 * a resume, refreshFields re-reads printer info to update titles, visibility and enabled state.
 * Registration-changing actions go through checkOpenShift, which first offers to close an open
 * shift. They then hand off to the registration, close-FN or tech-reset scenarios. The WiFi item's
 * title, description and target scenario are chosen only when the page is built.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import static java.util.Arrays.asList;
import static ru.vallera.pos.serial.StartModuleConfig.getProviderPort;
import static ru.vallera.viki.core.ExitReason.CONNECT_VIKIPRINT;
import static ru.vallera.viki.core.scenarios.settings.ofd.LogoOperationScenario.OperationType.PUT_LOG;
import static ru.vallera.viki.core.scenarios.settings.ofd.LogoOperationScenario.OperationType.REMOVE_LOGO;
import static ru.vallera.viki.dependencies.VikiBundleManager.getBeanWhenAvailable;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsFiscal.alertSimpleFiscalError;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization.alertFNArchive;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization.warnClearFNArchive;
import static ru.vallera.viki.gwt.dialogs.collection.DialogsShifts.alertShiftIsOpened;
import static ru.vallera.viki.lang.V.L;
import static ru.cynelin.start.services.mission_control.Constants.FISCAL_PRINTER;
import static ru.cynelin.start.services.mission_control.Constants.VIKI_PRINT;

import org.jetbrains.annotations.NotNull;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.start.VikiFiscalModel;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.loader.CynelinUpdaterScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.CloseFNScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.FNTechResetScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktConnectWiFiScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.KktWiFiSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.LogoOperationScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.RegistrationSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.SearchWiFiPrinterScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.CheckDesignSelectorScenario;
import ru.vallera.viki.core.scenarios.shifts.CloseShiftScenario;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.cynelin.start.StartProductInfo;

/**
 * Acts as both the KKT settings scenario and a common settings page, so it must supply a header
 * title and react to finish and resume events.
 */
public class KktSettingsScenarioImpl implements KktSettingsScenario, CommonSettingsScenario {

    private SettingsPageEntity page;
    private FiscalPrinter fp;
    private RunnableSettingsItem printerRegistration;
    private RunnableSettingsItem changeRegistrationInfo;
    private RunnableSettingsItem unregister;
    private SettingsGroupItem techResetGroup;
    private SettingsGroupItem registrationGroup;

    private CashSettings cashSettings;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private RegistrationSettingsScenario fnRegistrationScenario;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private CynelinUpdaterScenario cynelinUpdaterScenario;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private CloseFNScenario closeFNScenario;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private FNTechResetScenario techReset;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private CloseShiftScenario closeShift;
    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private CheckDesignSelectorScenario checkDesignSelectorScenario;
    @Use
    private KktConnectWiFiScenario wiFiScenario;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private KktWiFiSettingsScenario wiFiSettingsScenario;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private SearchWiFiPrinterScenario searchWiFiPrinterScenario;
    @SuppressWarnings("CdiInjectionPointsInspection")
    @Use
    private LogoOperationScenario logoOperationScenario;

    @Override
    public void init() {
        // fp arrives through a callback when the bean becomes available; initPage and
        // refreshFields assume it is set by the time the page is shown.
        getBeanWhenAvailable(FiscalPrinter.class, fp -> this.fp = fp);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
    }

    @Override
    public String getHeaderTitle() {
        return L("Settings.KKT");
    }

    @Override
    public void executeSynced() {
        // The page is reused across runs; only refreshFields runs every time, so anything computed
        // in initPage stays fixed until the scenario instance is recreated.
        if (page == null) {
            initPage();
        }
        refreshFields();
        settingsManager.showSettingPage(page);
    }

    private void initPage() {
        // Its title and description are empty here and are set in refreshFields, depending on
        // whether the printer is in fiscal mode.
        printerRegistration = new RunnableSettingsItem("", () -> checkOpenShift(this::checkArchiveAndRegister));
        changeRegistrationInfo = new RunnableSettingsItem(
                L("Settings.Printer.ReRegistrationNoFN"),
                L("Settings.Printer.ReRegistration.Hint"),
                () -> checkOpenShift(this::changeRegistrationInfo));
        unregister = new RunnableSettingsItem(
                L("Settings.Printer.TechReset"),
                L("Settings.Printer.CloseAndClearFN"),
                () -> checkOpenShift(this::unregister));
        RunnableSettingsItem techReset = new RunnableSettingsItem(
                L("Settings.Printer.DoClear"),
                L("Settings.Printer.DoClear.Description"),
                this.techReset::run);
        RunnableSettingsItem clearArchive = new RunnableSettingsItem(L("Settings.Printer.ResetFN"), L("Settings.Printer.ResetFN.Hint"),
                () -> dialogManager.showDialog(warnClearFNArchive(dialogManager::closeDialog, this::clearFNArchive)));

        registrationGroup = new SettingsGroupItem(L("Settings.Printer.Registration.Group"), changeRegistrationInfo, printerRegistration, unregister);
        techResetGroup = new SettingsGroupItem(L("Settings.Printer.Clear.Group"), techReset, clearArchive);

        SettingsGroupItem settingsGroup = new SettingsGroupItem(L("Settings.AboutDevice.PrinterSettings"));

        // Any exception while querying the printer stops adding items. The group keeps the items
        // added so far, and its visibility is not recalculated, but the page is still built.
        try {
            FiscalPrinterInfo fpInfo = fp.getInfo();
            LicenseState licenseState = fp.getLicenseState(8);
            RunnableSettingsItem wifi = new RunnableSettingsItem(
                    getWiFiScenarioTitle(),
                    getWiFiScenarioDescription(),
                    getWiFiScenario()::run)
                    .setSkin(UISkins.SETTINGS_WIFI)
                    .setVisible(!fp.getInfo().getFiscalModel().isRealPrinter() || fp.getInfo().hasWiFiHardware());
            settingsGroup.getItems().add(wifi);

            RunnableSettingsItem cynelinUpdater = new RunnableSettingsItem(L("Settings.ConnectVikiPrint"), this::connectVikiPrint
            )
                    .setSkin(UISkins.SETTINGS_SERIAL)
                    .setVisible(StartProductInfo.getInstance().isStandalone() && !fpInfo.getFiscalModel().isRealPrinter());
            settingsGroup.getItems().add(cynelinUpdater);

            ToggleSettingsItem checkPositionsNumbering = new ToggleSettingsItem(
                    L("Settings.SaleRules.PositionsNumbering"), cashSettings::setPositionsNumbering, cashSettings.isPositionsNumbering())
                    .setVisible(fpInfo.getFiscalModel().isVikiPrint() && fpInfo.useFN())
                    .setEnabled(licenseState.isActive())
                    .setDescription(licenseState.getForbiddenText());
            settingsGroup.getItems().add(checkPositionsNumbering);

            RunnableSettingsItem checkDesign = new RunnableSettingsItem(
                    L("Settings.SaleRules.CheckDesign"),
                    fp.getCheckDesign().getName())
                    .setVisible(fpInfo.getFiscalModel().isVikiPrint() && fpInfo.useFN())
                    .setEnabled(licenseState.isActive())
                    .setDescription(fp.getCheckDesign().getName() + "\n" + licenseState.getForbiddenText());
            // Set after construction because the action needs a reference to the item itself, so
            // it can update its description after the selector returns.
            checkDesign.setOnAction(() -> changeCheckDesign(checkDesign));
            settingsGroup.getItems().add(checkDesign);

            boolean allowGraphics = fp.allowPrintGraphics();
            RunnableSettingsItem putLogo = new RunnableSettingsItem(
                    L("Settings.SaleRules.PutLogo"), () -> logoOperationScenario.runWith(PUT_LOG))
                    .setSkin(UISkins.SETTINGS_PUT_LOGO)
                    .setEnabled(allowGraphics)
                    .setDescription(allowGraphics ?
                            L("Settings.SaleRules.PutLogo.Format", fp.getLogoWidth(), fp.getLogoHeight()) :
                            L("Settings.SaleRules.PutLogo.Unsupported"));
            RunnableSettingsItem removeLogo = new RunnableSettingsItem(
                    L("Settings.SaleRules.RemoveLogo"), () -> logoOperationScenario.runWith(REMOVE_LOGO))
                    .setSkin(UISkins.SETTINGS_REMOVE_LOGO);
            settingsGroup.getItems().add(
                    new SettingsGroupItem(L("Settings.SaleRules.Logo"), putLogo, removeLogo)
                            .setAdditionalStyle("-column")
                            .setVisible(fp.allowLogo())
                            .setEnabled(licenseState.isActive())
                            .setDescription(licenseState.getForbiddenText()));

            // The group is hidden when none of its child items is visible, so an unsupported
            // printer does not show an empty section.
            settingsGroup.setVisible(settingsGroup.getItems().stream().anyMatch(BaseSettingsItem::isVisible));
        } catch (Exception e) {
            //ошибка, не выставляем настройки
        }

        page = new SettingsPageEntity(
                new SettingsGroupItem(
                        asList(
                                registrationGroup,
                                techResetGroup,
                                settingsGroup)));
    }

    private void connectVikiPrint() {
        // Confirmation is required before the updater runs; cancelling just closes the dialog.
        dialogManager.showDialog(DialogsFiscalization.connectVikiPrint(dialogManager::closeDialog, () -> cynelinUpdaterScenario.runWith(CONNECT_VIKIPRINT)));
    }

    /**
     * A non-real printer shows its model name. A real printer shows network-connected when the
     * stored port is "WIFI", and otherwise a COM-port message that includes the port value.
     */
    private String getWiFiScenarioDescription() {
        VikiFiscalModel fiscalModel = fp.getInfo().getFiscalModel();
        if (!fiscalModel.isRealPrinter()) {
            return fiscalModel.getModelName();
        }

        String port = getProviderPort(FISCAL_PRINTER, VIKI_PRINT);
        return "WIFI".equals(port) ? L("Settings.Printer.NetworkConnected") : L("Settings.Printer.ComPortConnected", port);
    }

    /**
     * Same three-way choice as the description. A non-real printer gets the search title, a real
     * one on port "WIFI" gets connection parameters, and any other port gets connect-to-WiFi.
     */
    private String getWiFiScenarioTitle() {
        if (!fp.getInfo().getFiscalModel().isRealPrinter()) {
            return L("Settings.Printer.SearchWiFiPrinter");
        }

        String port = getProviderPort(FISCAL_PRINTER, VIKI_PRINT);
        return "WIFI".equals(port) ? L("Settings.Printer.ConnectionParameters") : L("Settings.Printer.ConnectToWiFi");
    }

    @NotNull
    private Scenario<?, ?> getWiFiScenario() {
        if (!fp.getInfo().getFiscalModel().isRealPrinter()) {
            return searchWiFiPrinterScenario;
        }

        String port = getProviderPort(FISCAL_PRINTER, VIKI_PRINT);
        return "WIFI".equals(port) ? wiFiSettingsScenario : wiFiScenario;
    }

    private void changeCheckDesign(RunnableSettingsItem item) {
        checkDesignSelectorScenario.run();
        // Runs after the selector returns and replaces the whole description with just the new
        // design name.
        item.setDescription(fp.getCheckDesign().getName());
    }

    private void refreshFields() {
        // The spinner covers the printer queries below and is hidden at the end.
        dialogManager.showSpinner(L("Settings.Printer.Request"));
        FiscalPrinterInfo fpInfo = fp.getInfo();
        // The clear group is shown only when the fiscal storage is a test one.
        techResetGroup.visibleProperty().set(fpInfo.isTestFN());
        boolean isFiscalMode = fpInfo.isFiscalMode();
        printerRegistration.setTitle(isFiscalMode ? L("Settings.Printer.ReRegistrationWithFN") : L("Settings.Printer.Registration"));
        printerRegistration.setDescription(isFiscalMode ? L("Settings.Printer.CloseFN") : "");
        registrationGroup.setEnabled(fpInfo.useFN());
        techResetGroup.setEnabled(fpInfo.useFN());
        // When the printer does not use fiscal storage, both groups are disabled and show a fixed
        // explanatory text; when they are enabled, the description is cleared.
        registrationGroup.setDescription(registrationGroup.isEnabled() ? "" : "Требуется комплект доработки");
        techResetGroup.setDescription(techResetGroup.isEnabled() ? "" : "Требуется комплект доработки");
        unregister.visibleProperty().set(isFiscalMode);
        unregister.setDescription(fpInfo.isFNClosed()
                ? L("Settings.Printer.TechReset.Description")
                : L("Settings.Printer.CloseAndClearFN"));
        // Changing registration data is offered only in fiscal mode, with the fiscal storage
        // registered and not closed.
        changeRegistrationInfo.visibleProperty().set(isFiscalMode && fpInfo.isFNRegistered() && !fpInfo.isFNClosed());
        // The registration group is hidden entirely for printers that are not real, regardless of
        // the enabled state set above.
        registrationGroup.setVisible(fpInfo.getFiscalModel().isRealPrinter());
        dialogManager.hideSpinner();
    }

    private void unregister() {
        // An empty result from the silent close is treated like a failure. The tech reset runs
        // only after the fiscal storage is confirmed closed.
        boolean fnHasClosed = closeFNScenario.silent().orElse(false);
        if (!fnHasClosed) {
            return;
        }

        techReset.runWith(true);
    }

    private void changeRegistrationInfo() {
        // If the fiscal storage is already closed, re-registration cannot proceed, so the
        // close-and-shutdown path is taken instead.
        if (fp.getInfo().isFNClosed()) {
            closeFNScenario.closeAndShutdown();
        } else {
            fnRegistrationScenario.run();
        }
    }

    private void checkArchiveAndRegister() {
        // Registration runs only for fiscal storage that is neither registered nor closed; any
        // other state goes through close-and-shutdown first.
        if (!fp.getInfo().isFNRegistered() && !fp.getInfo().isFNClosed()) {
            fnRegistrationScenario.run();
        } else {
            closeFNScenario.closeAndShutdown();
        }
    }

    private void checkOpenShift(Runnable action) {
        try {
            if (fp.isShiftOpen()) {
                // The action waits on the user. One callback just closes the alert, and the other
                // closes the shift and then runs the action in that order.
                dialogManager.showDialog(
                        alertShiftIsOpened(
                                L("Common.Buttons.GotIt"),
                                dialogManager::closeDialog,
                                () -> {
                                    closeShift.run();
                                    action.run();
                                }
                        )
                );
            } else {
                action.run();
            }
        } catch (Exception e) {
            // Exceptions from the shift check, or from an action run directly in the else branch,
            // are shown as a fiscal error with their message. Exceptions from the deferred dialog
            // callback are not caught here.
            dialogManager.showDialog(alertSimpleFiscalError(e.getMessage(), L("Common.Buttons.GotIt"), dialogManager::closeDialog));
        }
    }

    private void clearFNArchive() {
        dialogManager.showSpinner(L("Settings.Printer.Clear"));
        try {
            fp.clearFN();
            // The confirmation dialog is closed and the fields are refreshed only after clearing
            // succeeds; a failure shows the archive alert instead.
            dialogManager.closeDialog();
            refreshFields();
        } catch (Exception e) {
            dialogManager.showDialog(alertFNArchive(dialogManager::closeDialog));
        }
    }

    @Override
    public void onFinishEvent() {
        completeScenario();
    }

    @Override
    public void onResume() {
        // The page already exists on resume, so only the fields are re-read before it is shown
        // again and the header is updated.
        refreshFields();
        settingsManager.showSettingPage(page);
        updateHead();
    }
}
