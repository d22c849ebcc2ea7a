/*
 * Edits one agent: a name item on top, then one settings item per OFD requisite the agent carries.
 * Every change is written straight into the agent's name or requisites map; the agent is stored in
 * PaymentAgentsSettings only in onFinishEvent, and only when it has a name, while the header
 * delete tool removes it after confirmation. INN requisites open an online legal-entity search
 * when the DaData bridge reports it is online, falling back to a manual numeric input dialog
 * checked by InnValidator. Phone requisites use PhoneUtils validation and a phone keyboard, and
 * all other requisites are plain editable text.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules.agents;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.pos.fiscalprinter.OfdRequisite;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.utils.PhoneUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.DaDataSearchParam;
import ru.vallera.viki.core.scenarios.purchase.legal_entity.DaDataSearchScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.agents.EditAgentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.InputDialogInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsSettings;
import ru.vallera.viki.gwt.entities.VikiStringProperty;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.header.HeaderTools;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.EditableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.KeyboardManager;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.dadata.DaDataBridge;
import ru.cynelin.utils.validators.InnValidator;

public class EditAgentScenarioImpl implements EditAgentScenario {

    /**
     * Loaded once in init and used only when saving or deleting.
     */
    private PaymentAgentsSettings settings;
    private Agent agent;
    @UI
    private DialogManager dialogManager;
    @UI
    private SettingsPlaceManager settingsManager;
    @UI
    private KeyboardManager keyboardManager;
    @Use
    private DaDataSearchScenario daDataSearch;
    /**
     * Kept so the INN search flow can show the same page again after its dialog closes.
     */
    private SettingsPageEntity page;
    private EditableSettingsItem agentName;
    /**
     * getItem runs while this map is still being collected, so the INN tap handler looks its item
     * up here only when tapped, after the map has been assigned.
     */
    private Map<OfdRequisite, BaseSettingsItem> items;
    /**
     * Null until the bundle provides it; an INN tap calls checkOnline on it.
     */
    private DaDataBridge daDataBridge;

    @Override
    public void init() {
        this.settings = SettingsManager.getSettings(PaymentAgentsSettings.class);
        VikiBundleManager.getBeanWhenAvailable(DaDataBridge.class, it -> this.daDataBridge = it);
    }

    @Override
    public String getHeaderTitle() {
        // A null name marks a new agent and gives the "new" title; the name item's callback calls
        // updateHead, so the title switches as soon as a name is entered.
        return agent.getName() == null
            ? V.L("Settings.SaleRules.Agent.Title.New", agent.getType().getDescription())
            : V.L("Settings.SaleRules.Agent.Title", agent.getType().getDescription(), agent.getName());
    }

    @Override
    public List<HeaderTools> getHeaderTools() {
        // New agents get no delete tool, since there is nothing stored to delete yet.
        return agent.getName() == null
            ? Collections.emptyList()
            : Collections.singletonList(HeaderTools.DELETE);
    }

    @Override
    public void executeSynced(Agent agent) {

        this.agent = agent;
        // Keys come from a map and so cannot collide in toMap, but the collected map type is
        // unspecified, so the parameter order on the page need not match the agent's own map. Each
        // item's max length comes from its requisite.
        items = agent.getRequisites().entrySet().stream()
                .collect(Collectors.toMap(
                        Map.Entry::getKey,
                        e -> getItem(e.getKey(), e.getValue())
                                .setMaxLength(e.getKey().getMaxLength())));

        // Наименование агента
        agentName = new EditableSettingsItem(V.L("Settings.SaleRules.Agent.Name"), agent.getName(), value -> {
            // Writing the name straight away and refreshing the header also makes the delete tool
            // appear for a formerly new agent.
            agent.setName(value);
            updateHead();
        });

        // Создание и показ страницы
        page = new SettingsPageEntity(agentName, new SettingsGroupItem(V.L("Settings.SaleRules.Agent.Parameters"), items.values()));
        settingsManager.showSettingPage(page);
    }

    private void changeValue(OfdRequisite key, String value) {
        agent.getRequisites().put(key, value);
    }

    private BaseSettingsItem<?> getItem(OfdRequisite requisite, String value) {
        if (requisite.isINN()) {
            return new RunnableSettingsItem(requisite.getDescription(), value, () -> {
                var item = items.get(requisite);
                if (daDataBridge.checkOnline()) {
                    // The search starts from the item's current text; its fallback callback opens
                    // the manual INN dialog. A chosen legal entity supplies the INN, which goes
                    // into both the agent and the item.
                    daDataSearch.runWith(new DaDataSearchParam("settings", item.getDescriptionText()), e -> requestInn(requisite, item))
                            .ifPresent(legalEntity -> {
                                var inn = legalEntity.getInn();
                                changeValue(requisite, inn);
                                item.setDescription(inn);
                                // Only the supplier INN search fills the name, and only when the
                                // name is still blank, so a name the user typed is never
                                // overwritten.
                                if (StringUtils.isBlank(agent.getName()) && requisite == OfdRequisite.SUPPLIER_INN) {
                                    agentName.set(legalEntity.getName());
                                }
                            });
                    // The settings page and header are shown again after the search, so the
                    // updated INN and any filled name appear.
                    settingsManager.showSettingPage(page);
                    updateHead();
                } else {
                    requestInn(requisite, item);
                }
            });
        } else if (requisite.isPhone()) {
            // Phone input is checked by PhoneUtils.validate and uses the phone keyboard layout.
            return new EditableSettingsItem(requisite.getDescription(), value, v -> changeValue(requisite, v),
                    InputValidator.of(PhoneUtils::validate))
                    .setKeyboardTask(ShowKeyboardTask.phoneTask());
        }
        return new EditableSettingsItem(requisite.getDescription(), value, v -> changeValue(requisite, v));
    }

    /**
     * Opens a numeric input dialog prefilled with the item's current text and accepts at most 12
     * digits. The confirm button is enabled only while the text passes InnValidator; applying
     * closes the dialog, then stores the INN in the agent, updates the item and refreshes the
     * header.
     */
    private void requestInn(OfdRequisite requisite, BaseSettingsItem<?> item) {

        String initialText = item.getDescriptionText();

        InputDialogInfo inputDialogInfo = new InputDialogInfo();
        inputDialogInfo.setPlaceholder(initialText);
        inputDialogInfo.setText(initialText);

        KeyboardAccumulator accumulator = new KeyboardAccumulator(null, inn -> {
            dialogManager.closeDialog();
            changeValue(requisite, inn);
            item.setDescription(inn);
            updateHead();
        }).setMaxLength(12);

        InputDialogEntity entity = new InputDialogEntity(inputDialogInfo, accumulator);
        entity.setForbiddenProperty(VikiStringProperty.empty());

        DialogServerAction confirmAction = new DialogServerAction(new DialogActionInfo("СОХРАНИТЬ"), accumulator::applyAction, true);
        // The initial enabled state is set from the prefilled text, because the input listener
        // only recomputes it after the user types.
        confirmAction.enabledProperty().set(InnValidator.validate(initialText));

        // Resetting before setting the initial value makes typing continue from the current INN
        // instead of leftover state.
        accumulator.reset();
        accumulator.setInitValue(initialText);
        InputValidator applyValidator = InputValidator.of(InnValidator::validate);
        accumulator.setCanApplyAction(applyValidator::validate);
        ShowKeyboardTask keyboardTask = ShowKeyboardTask.integerTask();
        accumulator.setInputValidator(InputValidator.of(keyboardTask));
        // The hidden form goes to the visible input, while the open text decides whether the INN
        // is valid enough to confirm.
        accumulator.setInputListener((open, hidden) -> {
            entity.getInput().set(hidden);
            confirmAction.enabledProperty().set(applyValidator.validate(open));
        });

        entity.setCancelAction(new DialogServerAction(new DialogActionInfo("ОТМЕНА"), dialogManager::closeDialog, true))
                .setConfirmAction(confirmAction);
        // Binding keeps the dialog's main button in step with the confirm action's enabled state.
        entity.enabledMainButtonProperty().bind(confirmAction.enabledProperty());

        dialogManager.showDialog(entity);
        keyboardManager.show(accumulator, keyboardTask);
    }

    @Override
    public void onFinishEvent() {
        // An agent that never got a name is not written to settings, although edits to its
        // requisites map have already been applied to the object.
        if (agent.getName() != null) {
            settings.setRequisites(agent);
        }
        completeScenario();
    }

    @Override
    public void eventDeletePressed() {
        dialogManager.showDialog(DialogsSettings.warnConfirmation(
                DialogImage.BAD,
                V.L("Common.Buttons.Delete"),
                V.L("Settings.SaleRules.Agent.Delete"),
                "«" + agent.getName() + "»",
                () -> {
                    // Only the confirm branch deletes and completes the scenario; the cancel
                    // branch just closes the dialog and leaves the agent on screen.
                    settings.deleteAgent(agent);
                    completeScenarioVoidResult();
                },
                dialogManager::closeDialog));
    }
}
