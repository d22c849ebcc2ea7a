/*
 * Builds the external loyalty settings page and keeps it in step with the loyalty module: an
 * on/off toggle, provider choice, active program details, Welcome authorization data, gift tax and
 * a maximum bonus payment percent. init receives the module, ERP, hub and user service beans
 * through callbacks, and executeSynced then builds the items and runs refreshLoyaltyProgram.
 * refreshLoyaltyProgram queries the active program and republishes the page with a floating action
 * that adds or removes a program. The toggle and provider handlers go through refreshItem, which
 * sets row visibility and may first fetch Welcome credentials from ERP before refreshing.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.loyalty;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.pos.settings.loyalty.WelcomeSettings;
import ru.vallera.utils.BigDecimalConverter;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.equipment.loyalty.AuthorizationDataScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.loyalty.ExternalLoyaltySettingsScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.loyalty.SelectExternalLoyaltyScenario;
import ru.vallera.viki.core.scenarios.settings.equipment.loyalty.StartLoyaltyProgramScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenarioParameter;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsCommons;
import ru.vallera.viki.gwt.dialogs.collection.DialogsLoyalty;
import ru.vallera.viki.gwt.entities.VikiBooleanProperty;
import ru.vallera.viki.gwt.entities.dialog.entry.spinner.SpinnerEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.MinMaxNumberSettingsItem;
import ru.vallera.viki.gwt.entities.settings.PasswordSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.entities.settings.ToggleSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.vallera.viki.user.VikiRight;
import ru.vallera.viki.user.VikiUserService;
import ru.cynelin.loyalty.ExternalLoyaltyModule;
import ru.cynelin.loyalty.ExternalLoyaltyPlugin;
import ru.cynelin.loyalty.domain.welcome.ActiveLoyaltyProgramResponse;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramData;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramMeta;
import ru.cynelin.loyalty.domain.welcome.classes.LoyaltyProgramType;
import ru.cynelin.loyalty.welcome.WelcomePlugin;
import ru.cynelin.start.server.erp.ErpConnector;
import ru.cynelin.start.server.erp.ErpConnectorModule;
import ru.cynelin.start.server.hub.HubServerBridge;
import ru.cynelin.start.server.hub.domain.documents.welcome.WelcomeCredentialData;
import ru.cynelin.start.server.hub.domain.documents.welcome.WelcomeCredentialRequest;
import ru.cynelin.start.server.hub.domain.documents.welcome.WelcomeCredentialResponse;

public class ExternalLoyaltySettingsScenarioImpl implements ExternalLoyaltySettingsScenario {

    private ExternalLoyaltyModule loyalty;
    private ErpConnector erp;
    private HubServerBridge hub;
    private VikiUserService userService;

    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private DialogManager dialogManager;

    @Use
    private SelectExternalLoyaltyScenario selectExternalLoyalty;
    @Use
    private SelectTaxScenario selectTax;

    @Use
    private StartLoyaltyProgramScenario startLoyaltyProgramScenario;

    private RunnableSettingsItem selectProvider;
    private ToggleSettingsItem useExternalLoyalty;
    private RunnableSettingsItem giftTax;
    private MinMaxNumberSettingsItem maxBonusPaymentPercent;
    private DialogServerAction fabAction;
    private RunnableSettingsItem loyaltyData;
    /**
     * True only when the last query reported a program total above zero; together with the toggle
     * it decides whether the loyaltyData row is visible.
     */
    private final VikiBooleanProperty activeLoyaltyExists = VikiBooleanProperty.of(false);

    @Use
    private AuthorizationDataScenario authorizationDataScenario;

    private SettingsGroupItem authorizationData;
    private EditableSettingsItem username;
    private PasswordSettingsItem password;

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.ExternalLoyalty");
    }

    @Override
    public List<HeaderTools> getHeaderTools() {
        // The refresh tool is offered only while the module is active, and onRefresh reruns the
        // query with warnings.
        return loyalty.isActive() ? Collections.singletonList(HeaderTools.REFRESH) : Collections.emptyList();
    }

    @Override
    public void init() {
        // Each bean arrives through a callback, and the field stays null until then, yet
        // executeSynced dereferences loyalty and userService directly.
        VikiBundleManager.getBeanWhenAvailable(ExternalLoyaltyModule.class, it -> loyalty = it);
        VikiBundleManager.getBeanWhenAvailable(ErpConnectorModule.class, it -> erp = it);
        VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
        VikiBundleManager.getBeanWhenAvailable(VikiUserService.class, it -> userService = it);
    }

    @Override
    public void executeSynced() {
        // The toggle starts from the module's active state, and user changes are routed to
        // setActive.
        useExternalLoyalty = new ToggleSettingsItem(V.L("Settings.ExternalLoyalty.Use"), this::setActive, loyalty.isActive());

        // Falls back to a fixed label when the module returns no readable plugin name.
        selectProvider = new RunnableSettingsItem(V.L("Settings.ExternalLoyalty.Provider"),
                Optional.ofNullable(loyalty.getPluginReadableName()).orElse("Не выбрана"),
                this::selectProvider
        );
        // The provider row is shown only while the toggle is on.
        selectProvider.visibleProperty().bind(useExternalLoyalty.onChangeProperty());

        // Created with an empty title; refreshLoyaltyProgram fills the title and description from
        // the active program, and tapping it runs the start-program scenario.
        loyaltyData = new RunnableSettingsItem("", this::changeLoyaltyProgram);
        loyaltyData.visibleProperty().bind(useExternalLoyalty.onChangeProperty().and(activeLoyaltyExists));

        if (loyalty.isActive()) {
            selectProvider.setSkin(new IconSkin(loyalty.getPluginIcon(), null).setDimension(46, 46));
        }

        // The gift tax, max percent and authorization rows start hidden; refreshItem and
        // refreshLoyaltyProgram reveal them based on what the module reports about the active
        // plugin.
        giftTax = new RunnableSettingsItem(
                V.L("Settings.ExternalLoyalty.GiftTax"),
                loyalty.getGiftTax().getDescription(),
                this::changeGiftTax
        ).setVisible(false);

        // The item limits input to 0..100, and the stored value is converted to and from text by
        // the two helpers below.
        maxBonusPaymentPercent = new MinMaxNumberSettingsItem(V.L("Purchase.ExternalLoyalty.Bonus.Payment.MaxPercent"),
                getMaxBonusPaymentPercent(), 0, 100, this::setMaxBonusPaymentPercent).setVisible(false);

        // username and password are assigned inside the constructor arguments so
        // refreshLoyaltyProgram can push values back after the authorization scenario fills them
        // in.
        authorizationData = new SettingsGroupItem(
                V.L("Settings.ExternalLoyalty.AuthorizationData"),
                username = new EditableSettingsItem(V.L("Settings.ExternalLoyalty.Username"), loyalty.getUsername(), loyalty::setUsername),
                password = new PasswordSettingsItem(V.L("Settings.ExternalLoyalty.Password"), loyalty.getPassword(), loyalty::setPassword)
        ).setVisible(false);

        // The user's right is passed as showWarning, so a user without the right opens the page
        // without the no-program or error dialogs.
        refreshLoyaltyProgram(loyalty.getPlugin(), userService.checkUserRight(VikiRight.LOYALTY_PROGRAM));
    }


    /**
     * Converts the module's BigDecimal to display text, passing 0 as the converter's second
     * argument.
     */
    private String getMaxBonusPaymentPercent() {
        BigDecimal value = loyalty.getMaxBonusPaymentPercent();
        return BigDecimalConverter.toString(value, 0);
    }

    /**
     * Parses the entered text back to BigDecimal before storing it in the module.
     */
    private void setMaxBonusPaymentPercent(String value) {
        BigDecimal percentValue = BigDecimalConverter.fromString(value);
        loyalty.setMaxBonusPaymentPercent(percentValue);
    }

    private void changeLoyaltyProgram() {
        startLoyaltyProgram(loyalty.getPlugin());
    }

    /**
     * Shows a spinner whose interrupt button sets a flag that the predicate given to
     * erp.processTasks reads. On success it saves the returned email and refresh token into
     * WelcomeSettings. A failure caused by CancellationException runs onCancel; any other failure
     * offers an error dialog whose repeat calls this method again with the same onCancel.
     */
    private void requestWelcomeCredential(Runnable onCancel) {
        try {
            AtomicBoolean interrupt = new AtomicBoolean();
            SpinnerEntity spinner = new SpinnerEntity(new TextInfo(V.L("Settings.ExternalLoyalty.RequestWelcomeToken")))
                    .setBreakAction(new DialogServerAction(() -> interrupt.set(true), V.L("Common.Buttons.Interrupt")));
            dialogManager.showSpinner(spinner);

            WelcomeCredentialResponse response = erp.processTasks(new WelcomeCredentialRequest(), connector -> interrupt.get());
            WelcomeCredentialData data = response.getData();
            WelcomeSettings welcome = SettingsManager.getSettings(WelcomeSettings.class);
            welcome.setUserEmail(data.getEmail());
            welcome.setRefreshToken(data.getRefreshToken());

            // Reached only on success; the failure paths show a dialog instead.
            dialogManager.hideSpinner();
        } catch (Exception e) {
            // Only a CancellationException wrapped as the cause is treated as cancellation; one
            // thrown directly goes to the error dialog.
            if (e.getCause() instanceof CancellationException) {
                onCancel.run();
                return;
            }
            dialogManager.showDialog(DialogsCommons.getSimpleErrorDialogAndRepeat(
                    DialogImage.BAD,
                    V.L("Dialogs.Error"),
                    e.getMessage(),
                    onCancel,
                    () -> requestWelcomeCredential(onCancel)
            ));
        }
    }

    /**
     * Opens tax selection on the current gift tax; the callback stores the chosen tax in the
     * module and updates the row's description to match.
     */
    private void changeGiftTax() {
        selectTax.runWith(
                new SelectTaxScenarioParameter(
                        loyalty.getGiftTax(),
                        V.L("Settings.ExternalLoyalty.GiftTax"),
                        tax -> {
                            loyalty.setGiftTax(tax);
                            giftTax.setDescription(tax.getDescription());
                        }
                )
        );
    }

    /**
     * Only a plugin returned by the selection scenario updates the rows; an empty result leaves
     * the page unchanged.
     */
    private void selectProvider() {
        Optional<ExternalLoyaltyPlugin> selected = selectExternalLoyalty.runWith(loyalty.getPlugin());
        selected.ifPresent(this::refreshItem);
    }

    /**
     * Turning on asks for a provider and resets the toggle if none is returned, so the switch
     * matches the module. Turning off clears the plugin, hides the dependent rows and the floating
     * action, and republishes the page without the loyaltyData row. The header is updated in both
     * cases because its refresh tool depends on isActive.
     */
    private void setActive(boolean use) {
        if (use) {
            ExternalLoyaltyPlugin selected = selectExternalLoyalty.runWith(loyalty.getPlugin()).orElse(null);
            if (selected != null) {
                refreshItem(selected);
            } else {
                useExternalLoyalty.set(false);
            }
        } else {
            loyalty.setPlugin(null);
            fabAction.setVisible(false);
            giftTax.setVisible(false);
            maxBonusPaymentPercent.setVisible(false);
            authorizationData.setVisible(false);
            settingsManager.showSettingPage(
                    new SettingsPageEntity(
                            useExternalLoyalty,
                            selectProvider,
                            authorizationData,
                            giftTax,
                            maxBonusPaymentPercent
                    ).setFabAction(fabAction)
            );
        }
        updateHead();
    }

    /**
     * Called after the selection scenario has stored the plugin in the module, so the isActive and
     * capability checks below read the new plugin. For a Welcome plugin with ERP registered and
     * the hub not registered, credentials are fetched first, and cancelling them turns the toggle
     * off. It ends with a refresh that shows warnings.
     */
    private void refreshItem(ExternalLoyaltyPlugin plugin) {
        selectProvider.setDescription(plugin.getReadableName());
        selectProvider.setSkin(new IconSkin(plugin.getIcon(), null).setDimension(46, 46));
        giftTax.setVisible(loyalty.isActive() && loyalty.hasGiftProgram());
        maxBonusPaymentPercent.setVisible(loyalty.isActive() && loyalty.configurableMaxBonusPaymentPercent());
        if (plugin instanceof WelcomePlugin) {
            authorizationData.setVisible(loyalty.isActive() && loyalty.getPlugin().isAuthorizationDataRequired());
            if (erp.isRegistered() && hub.isNotRegistered()) {
                requestWelcomeCredential(() -> useExternalLoyalty.set(false));
            }
        } else {
            authorizationData.setVisible(false);
        }
        refreshLoyaltyProgram(plugin, true);
    }

    /**
     * Rebuilds fabAction hidden on each call, then loads the active program. Every exit, including
     * the early returns and the return inside catch, still passes through finally, so the page is
     * always republished with the current fabAction and the header is updated.
     */
    private void refreshLoyaltyProgram(ExternalLoyaltyPlugin plugin, boolean showWarning) {
        boolean hasRight = userService.checkUserRight(VikiRight.LOYALTY_PROGRAM);
        try {
            fabAction = new DialogServerAction(new DialogActionInfo()).setVisible(false);
            // With no plugin or the toggle off, nothing is queried, and finally publishes the page
            // with the floating action hidden.
            if (plugin == null || !useExternalLoyalty.get()) {
                return;
            }

            // Prompts for credentials only when both username and password are null. If one is
            // already set, the prompt is skipped. A failed or dismissed prompt turns the toggle
            // off and stops the refresh.
            if (loyalty.getPlugin() instanceof WelcomePlugin && loyalty.getPlugin().isAuthorizationDataRequired()) {
                authorizationData.setVisible(loyalty.isActive());
                if (loyalty.getUsername() == null && loyalty.getPassword() == null) {
                    Optional<Boolean> result = authorizationDataScenario.run();
                    if (result.orElse(false)) {
                        username.set(loyalty.getUsername());
                        password.set(loyalty.getPassword());
                    } else {
                        useExternalLoyalty.set(false);
                        return;
                    }
                }
            }

            // The spinner covers only getActiveLoyalty. If that call throws, catch hides the
            // spinner only when showWarning is false; otherwise the error dialog is shown instead.
            dialogManager.showSpinner(V.L("Purchase.ExternalLoyalty.Wait", loyalty.getPluginReadableName()));
            giftTax.setVisible(loyalty.isActive() && loyalty.hasGiftProgram());
            maxBonusPaymentPercent.setVisible(loyalty.isActive() && loyalty.configurableMaxBonusPaymentPercent());
            ActiveLoyaltyProgramResponse activeLoyalty = loyalty.getActiveLoyalty();
            dialogManager.hideSpinner();

            if (activeLoyalty == null) {
                activeLoyaltyExists.set(false);
            } else {
                // For example, a total of 0 leads to the add branch with a plus button and an
                // alert skin on the provider row, while a total of 2 leads to the remove branch,
                // which uses only the first entry of getData.
                activeLoyaltyExists.set(activeLoyalty.getTotal() > 0);
                fabAction.setVisible(true);
                if (activeLoyalty.getTotal() < 1) {
                    fabAction.setOnAction(() -> startLoyaltyProgram(plugin));
                    fabAction.setEnabled(hasRight);
                    fabAction.getInfo().setText(hasRight
                            ? V.L("Settings.ExternalLoyalty.Add.Hint", ExtendedIconType.PLUS_CIRCLE.getChar())
                            : V.L("Settings.ExternalLoyalty.AccessDenied")).setSkin(UISkins.PLUS_BUTTON);
                    selectProvider.setDescription(plugin.getReadableName() + "\n" + V.L("Purchase.ExternalLoyalty.NoActiveLoyaltyProgram"));
                    selectProvider.setSkin(UISkins.ALERT);
                    // The warning's add action is passed only when the user holds the right;
                    // otherwise it gets null.
                    if (showWarning) {
                        dialogManager.showDialog(DialogsLoyalty.warnNoActiveLoyalty(
                                loyalty.getPluginImage(),
                                hub.isNotRegistered()
                                        ? V.L("Purchase.ExternalLoyalty.NoActiveLoyaltyProgram.Description.1C")
                                        : V.L("Purchase.ExternalLoyalty.NoActiveLoyaltyProgram.Description.Kabinet"),
                                hasRight ? fabAction.getOnAction() : null
                        ));
                    }
                } else {
                    // Only the first program is shown and can be deleted.
                    LoyaltyProgramData data = activeLoyalty.getData().get(0);
                    fabAction.setOnAction(() -> deleteLoyaltyProgram(plugin, data));
                    fabAction.setEnabled(hasRight);
                    fabAction.getInfo().setText(hasRight
                            ? V.L("Settings.ExternalLoyalty.Remove.Hint", ExtendedIconType.DELETE_CIRCLE.getChar())
                            : V.L("Settings.ExternalLoyalty.AccessDenied")).setSkin(UISkins.TRASH_BUTTON);
                    selectProvider.setSkin(new IconSkin(plugin.getIcon(), null).setDimension(46, 46));
                    selectProvider.setDescription(plugin.getReadableName());

                    StringBuilder description = new StringBuilder();
                    LoyaltyProgramMeta meta = data.getMeta();

                    // For Bonuses, the rows show the earn rate, the spend rate and the max
                    // outgoing percentage. Any other type gets one line per threshold. For
                    // example, thresholds (1000, 5) and (5000, 10) produce two lines of the form
                    // "- total: 1000 ₽ - discount: 5 %".
                    if (data.getType() == LoyaltyProgramType.Bonuses) {
                        description.append("- ").append(V.L("Purchase.ExternalLoyalty.IncomeBonusForRubble", BigDecimalConverter.toString(meta.getIncomeBonusForRubble()))).append("\n")
                                .append("- ").append(V.L("Purchase.ExternalLoyalty.OutgoingBonusForRubble", BigDecimalConverter.toString(meta.getOutgoingBonusForRubble()))).append("\n")
                                .append("- ").append(V.L("Purchase.ExternalLoyalty.MaxOutgoingPercentage")).append(": ")
                                .append(BigDecimalConverter.toString(meta.getMaxOutgoingPercentage())).append(" %").append("\n");
                    } else {
                        meta.getThresholds().forEach(t -> description.append("- ")
                                .append(V.L("Purchase.ExternalLoyalty.AccumulationsTotal")).append(": ").append(t.getValue()).append(" ₽").append(" - ")
                                .append(V.L("Purchase.ExternalLoyalty.Discount")).append(": ").append(t.getDiscount()).append(" %").append("\n")
                        );
                    }
                    // A receipt round value of 0 means off, and any other value means on.
                    description.append("- ").append(meta.getReceiptRound() == 0 ? V.L("Purchase.ExternalLoyalty.ReceiptRound.Off") : V.L("Purchase.ExternalLoyalty.ReceiptRound.On"));
                    loyaltyData.setTitle(data.getType().getDescription());
                    loyaltyData.setDescription(description.toString());
                }
            }
        } catch (Exception e) {
            // Any failure marks the program absent and puts an alert on the provider row. With
            // showWarning, the dialog offers skip as a no-op or repeat, which calls this method
            // again with warnings.
            activeLoyaltyExists.set(false);
            selectProvider.setDescription(plugin.getReadableName() + "\n" + V.L("Purchase.ExternalLoyalty.NoActiveLoyaltyProgram.Error"));
            selectProvider.setSkin(UISkins.ALERT);
            if (showWarning) {
                dialogManager.showDialog(DialogsLoyalty.getErrorSkipOrRepeat(
                        loyalty.getPluginImage(),
                        V.L("Purchase.ExternalLoyalty.NoActiveLoyaltyProgram.Error"),
                        e.getMessage(),
                        () -> {},
                        () -> refreshLoyaltyProgram(plugin, true)
                ));
                return;
            } else {
                dialogManager.hideSpinner();
            }
        } finally {
            // The page caption reuses the floating action's hint text, and the whole page is
            // enabled only when the user holds the loyalty program right.
            settingsManager.showSettingPage(
                    new SettingsPageEntity(
                            new SettingsPageInfo(fabAction.getInfo().getText()),
                            useExternalLoyalty,
                            selectProvider,
                            loyaltyData,
                            authorizationData,
                            giftTax,
                            maxBonusPaymentPercent
                    ).setFabAction(fabAction).setEnabled(hasRight)
            );
            updateHead();
        }
    }

    /**
     * Asks for confirmation first, and only the confirm action stops the program by its id.
     */
    private void deleteLoyaltyProgram(ExternalLoyaltyPlugin plugin, LoyaltyProgramData data) {
        dialogManager.showDialog(DialogsLoyalty.confirmStopLoyaltyProgram(plugin.getImage(), plugin.getActionName(), () -> doDeleteLoyaltyProgram(plugin,data.getId())));
    }

    /**
     * After a successful stop, the refresh runs without warnings and the page switches to the add
     * state. On failure, the dialog offers skip or a repeat with the same id.
     */
    private void doDeleteLoyaltyProgram(ExternalLoyaltyPlugin plugin, String programId) {
        try {
            dialogManager.showSpinner(V.L("Purchase.ExternalLoyalty.Deleting"));
            loyalty.stopLoyaltyProgram(programId);
            dialogManager.hideSpinner();
            refreshLoyaltyProgram(plugin, false);
        } catch (Exception e) {
            dialogManager.showDialog(DialogsLoyalty.getErrorSkipOrRepeat(
                    plugin.getImage(),
                    V.L("Purchase.ExternalLoyalty", loyalty.getPluginReadableName()),
                    e.getMessage(),
                    () -> { },
                    () -> doDeleteLoyaltyProgram(plugin,programId)
            ));
        }
    }

    /**
     * Refreshes only when the start scenario reports true; an empty or false result leaves the
     * page as it was.
     */
    private void startLoyaltyProgram(ExternalLoyaltyPlugin plugin) {
        Optional<Boolean> startSuccessful = startLoyaltyProgramScenario.run();
        if (startSuccessful.orElse(false)) {
            refreshLoyaltyProgram(plugin, false);
        }
    }

    /**
     * Triggered by the header refresh tool, with warnings enabled.
     */
    @Override
    public void onRefresh() {
        refreshLoyaltyProgram(loyalty.getPlugin(), true);
    }
}
