/*
 * Builds and runs the touch settings page for registering or re-registering the fiscal printer's
 * fiscal storage, covering shop details, registration number, tax and work modes, autonomous mode
 * and OFD provider. executeSynced reads printer info and builds the page items in initPage. If the
 * hub server is registered it may show a warning dialog first; enterManual then loads the current
 * modes from the printer, or defaults when the printer is not fiscal, and shows the page. Nested
 * tax-mode, work-mode and provider scenarios write their results back into the shared workModes,
 * taxModes and provider fields, and refreshFields redraws the item descriptions. The register
 * button checks mode combinations, then doRegistration builds RegistrationData and passes it to
 * the registration scenario.
 */
package ru.vallera.viki.touch.scenarios.settings.ofd;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.fiscalprinter.FFDVersion;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.datastruct.documents.Cashier;
import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.pos.registration.RegistrationType;
import ru.vallera.pos.settings.CashSettings;
import ru.vallera.pos.settings.OfdSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.user.UserEntity;
import ru.vallera.utils.EmailUtils;
import ru.vallera.utils.KktRegNumberUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.FNRegistrationScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.FNTaxModeEditScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.FNWorkModeEditScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.OfdProviderSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.RegistrationSettingsScenario;
import ru.vallera.viki.core.scenarios.settings.ofd.WorkModeParameter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.factory.data.entities.FNObject;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscalization;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.InnSettingsItem;
import ru.vallera.viki.gwt.entities.settings.KktRegNumberSettingItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.cash_info.ShopInfo;
import ru.cynelin.utils.DebugUtils;
import ru.cynelin.utils.formatters.Pattern;
import ru.cynelin.utils.time.Now;

public class RegistrationSettingsScenarioImpl implements RegistrationSettingsScenario, CommonSettingsScenario {

    private static final Logger log = LoggerFactory.getLogger(RegistrationSettingsScenarioImpl.class);

    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;
    @Use
    private OfdProviderSettingsScenario ofdProviderScenario;
    @Use
    private FNTaxModeEditScenario tme;
    @Use
    private FNWorkModeEditScenario wme;
    @Use
    private FNRegistrationScenario fnreg;

    /**
     * Loaded in init. The editable items write straight into these settings through setter
     * references, so an edit is stored before registration, and doRegistration reads the values
     * back from here.
     */
    private CashSettings cashSettings;
    private OfdSettings ofdSettings;

    private SettingsPageEntity page;
    /**
     * The registration number lives in this item's description text; doRegistration takes it from
     * there, and the cash number item regenerates it.
     */
    private EditableSettingsItem kkt;
    private EditableSettingsItem inn;
    private EditableSettingsItem cashNumber;
    private EditableSettingsItem senderEmail;
    private RunnableSettingsItem taxModeEdit;
    private RunnableSettingsItem workModeEdit;
    private RunnableSettingsItem agentsEdit;
    private RunnableSettingsItem ofdProvider;
    private ToggleSettingsItem autonomic;
    private DialogServerAction registerButton;

    private VikiUserService us;
    private HubServerBridge hubServer;

    private FiscalPrinter fp;
    /**
     * Starts true, so the header reads as re-registration until enterManual reads the printer's
     * actual mode.
     */
    private boolean isFiscal = true;
    private OfdProvider provider;

    private String factoryNumber = "";
    /**
     * Working copies of the modes, replaced with new sets in enterManual and by the nested edit
     * scenarios, whose result replaces the whole set.
     */
    private Set<WorkMode> workModes = new HashSet<>();
    private Set<TaxMode> taxModes = new HashSet<>();

    private EditableSettingsItem legalName;
    private EditableSettingsItem address;
    private EditableSettingsItem paymentPlace;
    /**
     * Stays 0 when the FN number is unknown, so the checks against 36 in the toggle and in
     * doRegistration do not match.
     */
    private int fnDuration;
    /**
     * Whether the printer was already autonomous when the page opened, so the confirmation and the
     * switch flag apply only when moving into autonomous mode.
     */
    private boolean baseAutonomic;

    @Override
    public void init() {
        // The beans arrive through callbacks, so fp, us and hubServer stay null until they are
        // available; the later page methods use them without checks.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> us = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, hub -> hubServer = hub);
        cashSettings = SettingsManager.getSettings(CashSettings.class);
        ofdSettings = SettingsManager.getSettings(OfdSettings.class);
    }

    @Override
    public String getHeaderTitle() {
        return isFiscal ? V.L("Settings.Printer.ReRegistration") : V.L("Settings.Printer.Registration");
    }

    @Override
    public Optional<Void> run() {
        return runWith(true);
    }

    @Override
    public void executeSynced(Boolean showKabinetWarn) {
        FiscalPrinterInfo fpInfo = fp.getInfo();
        // FNObject.ofNumber may return null for an unlisted FN number, and Optional turns that
        // case into a duration of 0.
        fnDuration = Optional.ofNullable(FNObject.ofNumber(fpInfo.getFnNumber()))
                .map(FNObject::getDuration)
                .orElse(0);
        // initPage must run before enterManual, which sets descriptions and enabled state on the
        // items that initPage creates.
        initPage(fpInfo);
        if (showKabinetWarn && hubServer.isRegistered()) {
            // One callback of the warning continues into manual entry with the same printer info;
            // the other completes the scenario without a result.
            dialogManager.showDialog(DialogsFiscalization.warnKabinetRegistration(fp.getInfo().isFiscalMode(), () -> enterManual(fpInfo), this::completeScenarioVoidResult));
        } else {
            enterManual(fpInfo);
        }
    }

    private void enterManual(FiscalPrinterInfo fpInfo) {
        factoryNumber = fpInfo.getFactoryNumber();
        isFiscal = fpInfo.isFiscalMode();
        // Without a stored provider a new OfdProvider is used, so that the later getVisibleName
        // calls have an object.
        provider = ofdSettings.getProvider() == null ? new OfdProvider() : ofdSettings.getOfdProvider();
        String regNumberString = "";
        Optional<ShopInfo> shopInfo = Optional.empty();
        // A fiscal printer supplies its current modes. Otherwise the page starts with no work
        // modes, only the DEFAULT tax mode, and autonomous mode off.
        if (isFiscal) {
            regNumberString = fpInfo.getRegNum();
            workModes = new HashSet<>(fpInfo.getWorkModes());
            taxModes = new HashSet<>(fpInfo.getTaxModes());
            baseAutonomic = workModes.contains(WorkMode.AUTONOMIC);
        } else {
            workModes = new HashSet<>();
            taxModes = new HashSet<>(Collections.singleton(TaxMode.DEFAULT));
            baseAutonomic = false;
        }
        fillAndValidate();
        shopInfo.ifPresent(this::saveCashInfo);
        kkt.setDescription(KktRegNumberUtils.formatRegNumber(regNumberString));
        // The cash number shown is the first 10 characters of the registration number without
        // leading zeros; for example, "0000000123456789" gives "0000000123" and then "123".
        cashNumber.setDescription(StringUtils.stripStart(StringUtils.left(regNumberString, 10), "0"));
        registerButton.getInfo().setText(isFiscal ? V.L("Settings.Printer.ReRegistrationButton") : V.L("Settings.Printer.RegistrationButton"));
        // Registration number, INN and cash number can be edited only for a first registration; on
        // re-registration they stay as the printer reports them.
        kkt.getEnabled().set(!isFiscal);
        inn.getEnabled().set(!isFiscal);
        cashNumber.getEnabled().set(!isFiscal);
        taxModeEdit.setDescription(getShortLabelsForSelectedTaxModes());
        workModeEdit.setDescription(getShortLabelsForSelectedWorkModes());
        ofdProvider.setDescription(provider.getVisibleName());
        autonomic.set(baseAutonomic);
        refreshFields(fpInfo);
        settingsManager.showSettingPage(page);
    }

    private void saveCashInfo(ShopInfo shopInfo) {
        if (shopInfo != null) {
            notNullSetter(cashSettings::setShopName, shopInfo.getShopName());
            notNullSetter(legalName::set, shopInfo.getLegalName());
            notNullSetter(inn::set, shopInfo.getInn());
            notNullSetter(address::set, shopInfo.getAddress());
            notNullSetter(paymentPlace::set, shopInfo.getRealAddress());
        }
    }

    //вызывает сеттер только для значений, отличных от null
    private <T> void notNullSetter(Consumer<T> setter, T value) {
        if (value != null) {
            setter.accept(value);
        }
    }

    @SuppressWarnings("unchecked")
    private void initPage(FiscalPrinterInfo fpInfo) {
        // Items are created anew on each executeSynced, and every editor saves its input into
        // settings right away through its setter.
        legalName = new EditableSettingsItem(V.L("Settings.ShopInfo.LegalName"), cashSettings.getShopOrganization(), cashSettings::setShopOrganization);
        inn = new InnSettingsItem(V.L("Common.Inn"), cashSettings.getShopINN(), cashSettings::setShopINN);

        // The listener stores the email and then shows the stored value, so the description
        // reflects what the settings kept.
        senderEmail = new EditableSettingsItem(V.L("Settings.OFD.SenderEmail"), ofdSettings.getSenderEmail(), e -> {
            ofdSettings.setSenderEmail(e);
            senderEmail.setDescription(ofdSettings.getSenderEmail());
        });
        senderEmail.getApplyValidator().and(EmailUtils::validateEmpty);
        address = new EditableSettingsItem(V.L("Common.Address"), cashSettings.getShopAddress(), cashSettings::setShopAddress);
        paymentPlace = new EditableSettingsItem(V.L("Settings.ShopInfo.PaymentPlace"), cashSettings.getPaymentPlace(), cashSettings::setPaymentPlace);

        // The listener only shows the typed value as the description, and that description is what
        // doRegistration sends as the registration number.
        kkt = new KktRegNumberSettingItem(V.L("Settings.KKT.KKTRegisterNumber"), s -> kkt.setDescription(s));
        taxModeEdit = new RunnableSettingsItem(V.L("Settings.KKT.TaxModes"), "", () -> onTaxModeEdit(fpInfo));

        autonomic = new ToggleSettingsItem(
                V.L("Settings.KKT.Autonomic"),
                V.L("Settings.KKT.Autonomic.Description"),
                value -> {
                    if (DebugUtils.isDevelopMode()) {
                        log.debug(">>>>>>>>>>>>>>>>>>>>>>>>>> {} <<<<<<<<<<<<<<<<<<<<<<<<<<<<", value);
                    }
                    // Switching on with an FN duration of 36, while the printer is not yet
                    // autonomous, asks for confirmation. Confirming adds AUTONOMIC and marks the
                    // item with the warning text and the alert style; cancelling removes it,
                    // restores the item and switches the toggle back off. In every other case the
                    // mode is added directly.
                    if (value) {
                        if (fnDuration == 36 && !baseAutonomic) {
                            dialogManager.showDialog(DialogsFiscalization.warnRegistration(
                                    "",
                                    V.L("Settings.Printer.AutonomicWarning"),
                                    () -> {
                                        workModes.add(WorkMode.AUTONOMIC);
                                        autonomic.setDescription(V.L("Settings.Printer.AutonomicWarning"));
                                        autonomic.setAdditionalStyle("-alert");
                                    },
                                    () -> {
                                        workModes.remove(WorkMode.AUTONOMIC);
                                        autonomic.setDescription(V.L("Settings.KKT.Autonomic.Description"));
                                        autonomic.setAdditionalStyle(null);
                                        autonomic.set(false);
                                    }
                            ));
                        } else {
                            workModes.add(WorkMode.AUTONOMIC);
                        }
                    } else {
                        // Switching off always drops AUTONOMIC and clears any warning text and
                        // style left by a confirmation.
                        workModes.remove(WorkMode.AUTONOMIC);
                        autonomic.setDescription(V.L("Settings.KKT.Autonomic.Description"));
                        autonomic.setAdditionalStyle(null);
                    }
                },
                false);
        ofdProvider = new RunnableSettingsItem(
                V.L("Settings.OFD.Provider"),
                () -> ofdProviderScenario.runWith(provider).ifPresent(p -> {
                    provider = p;
                    refreshFields(fpInfo);
                })
        );
        agentsEdit = new RunnableSettingsItem(V.L("Settings.SaleRules.Agent"), () -> onWorkModeEdit(fpInfo, true));
        workModeEdit = new RunnableSettingsItem(V.L("Settings.KKT.WorkModes"), () -> onWorkModeEdit(fpInfo, false));

        cashNumber = new EditableSettingsItem(V.L("Settings.KKT.CashNumber"),
                s -> kkt.setDescription(KktRegNumberUtils.generateRegNumber(s, cashSettings.getShopINN(), factoryNumber)),
                s -> s.length() > 0 && s.length() < 11).setKeyboardTask(ShowKeyboardTask.integerTask())
                .setKeyboardTask(ShowKeyboardTask.integerTask());
        // The nested group with the "-column" style places the autonomous toggle and the provider
        // next to each other.
        SettingsGroupItem settingsGroup = new SettingsGroupItem("", new BaseSettingsItem[]{ //группируем настройки
                legalName,
                address,
                paymentPlace,
                inn,
                cashNumber,
                kkt,
                taxModeEdit,
                new SettingsGroupItem("",
                        autonomic,
                        ofdProvider
                ).setAdditionalStyle("-column"),
                senderEmail, workModeEdit,
                agentsEdit
        });
        page = new SettingsPageEntity(settingsGroup);
        registerButton = new DialogServerAction(this::register, V.L("Settings.Printer.RegistrationButton"));
        page.setButtons(registerButton);
    }

    private void fillAndValidate() {
        // The bindings hide the provider and the sender email while the autonomous toggle is on,
        // and follow the toggle live.
        ofdProvider.visibleProperty().bind(autonomic.onChangeProperty().not());
        senderEmail.visibleProperty().bind(autonomic.onChangeProperty().not());
        // The agents item is visible only when the printer's FFD version supports 1.05.
        agentsEdit.setVisible(fp.getInfo().getFfdVersion().isSupported(FFDVersion.FFD_v1_05));
    }

    private void register() {
        // Autonomous mode together with CIPHER or INTERNET only shows a warning and does not
        // register. An ENVD tax mode, unless its check is skipped, shows the expiry date with
        // callbacks to store the skip flag, close the dialog or continue with doRegistration.
        // Every other case registers at once.
        if (autonomic.get() && (workModes.contains(WorkMode.CIPHER) || workModes.contains(WorkMode.INTERNET)))
            dialogManager.showDialog(DialogsFiscalization.warningCipherInternet(V.L("Settings.Printer.CipherInternetForbidden"), dialogManager::closeDialog));
        else if (taxModes.contains(TaxMode.ENVD) && !cashSettings.isSkipENVDCheck())
            dialogManager.showDialog(DialogsFiscalization.warningENVD(
                    V.L("Shifts.Reregistration.ENVDInformation", cashSettings.getEnvdExpiredDate().format(Pattern.D_MMMM_YYYY.formatter())),
                    cashSettings::setSkipENVDCheck,
                    dialogManager::closeDialog,
                    this::doRegistration
            ));
        else
            doRegistration();
    }

    private void doRegistration() {
        // The default cashier is replaced by the current user's name and INN when a user is logged
        // in.
        Cashier cashier = Cashier.getDefault();
        UserEntity currentUser = us.getCurrentUser();
        if (currentUser != null) {
            cashier.setName(currentUser.getNullSafeName());
            cashier.setInn(currentUser.getInn());
        }
        FiscalPrinterInfo info = fp.getInfo();
        // Whitespace is removed from the shown registration number; for example, "0000 0001 2345"
        // becomes "000000012345". The switch-to-autonomous flag is true only when the toggle is on
        // and the printer was not autonomous before.
        RegistrationData data = new RegistrationData(getRegistrationType())
                .setCashier(cashier)
                .setInn(cashSettings.getShopINN())
                .setName(cashSettings.getShopOrganization())
                .setAddress(cashSettings.getShopAddress())
                .setKpp(cashSettings.getShopKPP())
                .setPaymentPlace(cashSettings.getPaymentPlace())
                .setRegNumber(StringUtils.deleteWhitespace(kkt.getDescriptionText()))
                .setTaxModes(taxModes)
                .setWorkModes(workModes)
                .setDateTime(Now.localDateTime())
                .setProvider(provider)
                .setSwitchToAutonomic(!baseAutonomic && autonomic.get())
                .setAutomatNumber(ofdSettings.getAutomatNumber())
                .setFactoryNumber(factoryNumber)
                .setOfdFnsURL(ofdSettings.getFnsURL())
                .setQRCodeURL(ofdSettings.getQRCodeURL())
                .setOfdSenderEmail(ofdSettings.getSenderEmail())
                .setDialogCaption(info.isFiscalMode() ? V.L("Settings.Printer.ReRegistrationWarning") : V.L("Settings.Printer.RegistrationWarning"))
                .setDialogInformation(fnDuration == 36 && !baseAutonomic && autonomic.get() ? V.L("Settings.Printer.AutonomicWarning") : "");

        // The scenario completes only when the registration scenario returns a result; otherwise
        // the page stays open.
        fnreg.runWith(data).ifPresent(result -> completeScenario());
    }

    private RegistrationType getRegistrationType() {
        // A registered FN gives CHANGE_PARAMETERS. Otherwise a fiscal printer gives
        // CHANGE_PARAMETERS_AND_FN, and a non-fiscal one gives REGISTRATION.
        return fp.getInfo().isFNRegistered()
                ? RegistrationType.CHANGE_PARAMETERS
                : fp.getInfo().isFiscalMode()
                ? RegistrationType.CHANGE_PARAMETERS_AND_FN
                : RegistrationType.REGISTRATION;
    }

    private void onWorkModeEdit(FiscalPrinterInfo fpInfo, boolean agents) {
        // One scenario edits both work modes and agents, and the agents flag chooses between them.
        // The result replaces the whole set, and cancelling keeps the current one.
        wme.runWith(
                new WorkModeParameter(workModes, agents, fpInfo.getFfdVersion(), isFiscal)
        ).ifPresent(result -> workModes = result);
        refreshFields(fpInfo);
    }

    private void onTaxModeEdit(FiscalPrinterInfo fpInfo) {
        tme.runWith(taxModes).ifPresent(result -> taxModes = result);
        refreshFields(fpInfo);
    }

    private String getShortLabelsForSelectedTaxModes() {
        // Sorting by ordinal gives a stable label order whatever the HashSet order is; an empty
        // set yields an empty string.
        return taxModes.stream()
                .sorted(Comparator.comparingInt(TaxMode::ordinal))
                .map(TaxMode::getShortLabel)
                .collect(Collectors.joining(", "));
    }

    private String getShortLabelsForSelectedWorkModes() {
        return WorkMode.toAvailableNonAgents(workModes).map(WorkMode::getShortLabel).collect(Collectors.joining(", "));
    }

    private String getShortLabelsForSelectedAgents() {
        return WorkMode.toAvailableAgents(workModes).map(WorkMode::getShortLabel).collect(Collectors.joining(", "));
    }

    private void refreshFields(FiscalPrinterInfo info) {
        workModeEdit.setDescription(getShortLabelsForSelectedWorkModes());
        agentsEdit.setDescription(getShortLabelsForSelectedAgents());
        taxModeEdit.setDescription(getShortLabelsForSelectedTaxModes());
        ofdProvider.setDescription(provider.getVisibleName());
        // The cash number item is shown only for a test FN.
        cashNumber.visibleProperty().set(info.isTestFN());
    }

    @Override
    public void onFinishEvent() {
        completeScenario();
    }

    @Override
    public void onResume() {
        // Runs when a nested scenario hands control back. It redraws the descriptions from the
        // current fields and shows the same page instance again.
        updateHead();
        refreshFields(fp.getInfo());
        settingsManager.showSettingPage(page);
    }

}
