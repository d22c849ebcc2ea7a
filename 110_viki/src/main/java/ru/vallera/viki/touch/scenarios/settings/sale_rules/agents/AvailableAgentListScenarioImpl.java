/*
 * Shows a settings page listing the configured agents of one agent type; tapping an agent opens
 * the edit scenario for that same object. A floating add button opens the edit scenario with a new
 * agent of this type. executeSynced stores the type and builds the page, and onResume rebuilds it
 * so edits made in the edit scenario show up on return. The fiscal printer arrives asynchronously
 * through init, and showPage reads its license state without a null check, so the printer must be
 * delivered before a page is built.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules.agents;

import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.LicenseState;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.agents.AvailableAgent;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.sale_rules.agents.AvailableAgentListScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.agents.EditAgentScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.ExtendedIconType;
import ru.vallera.viki.gwt.core.client.dto.SettingsPageInfo;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

public class AvailableAgentListScenarioImpl implements AvailableAgentListScenario {

    /**
     * Set by executeSynced and read by showPage, onResume and getHeaderTitle, so executeSynced
     * must run before any of them.
     */
    private AvailableAgent availableAgent;
    @UI
    private SettingsPlaceManager settingsManager;
    @Use
    private EditAgentScenario editAgentScenario;
    private FiscalPrinter fiscalPrinter;

    @Override
    public void init() {
        // The callback assigns the printer once the bundle provides it; until then the field stays
        // null.
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> this.fiscalPrinter = it);
    }

    @Override
    public void executeSynced(AvailableAgent availableAgent) {
        this.availableAgent = availableAgent;
        showPage();
    }

    private void showPage() {
        // Создание страницы
        SettingsPageInfo pageInfo = new SettingsPageInfo();
        // The hint appears only for a type with no agents yet; it inserts the type description and
        // the plus-circle glyph, pointing the user at the add button.
        if (availableAgent.getAgents().isEmpty()) {
            pageInfo.setDescription(V.L("Settings.SaleRules.Agent.Hint", availableAgent.getType().getDescription(), ExtendedIconType.PLUS_CIRCLE.getChar()));
        }

        SettingsPageEntity page = new SettingsPageEntity(
                pageInfo,
                new SettingsGroupItem(
                        availableAgent.getAgents().stream().map(this::mapToItem).collect(Collectors.toList())
                )
        );

        // ФАБ снизу
        LicenseState cynelinKey = fiscalPrinter.getLicenseState(8);
        DialogServerAction fabAction = new DialogServerAction(new DialogActionInfo().setSkin(ButtonSkin.getAddSkin()),
                () -> editAgentScenario.runWith(Agent.newByType(availableAgent.getType()))
        );
        // With no agents the button always shows; otherwise it needs an active license. For
        // example, with one agent and an inactive license it is hidden, so only the first agent
        // can be added this way.
        fabAction.setVisible(availableAgent.getAgents().isEmpty() || cynelinKey.isActive());
        page.setFabAction(fabAction);

        // Показываем страницу
        settingsManager.showSettingPage(page);
    }

    /**
     * Each item shows the agent's name and a localized valid or invalid status, and its action
     * edits the agent object in place rather than a copy made here.
     */
    private RunnableSettingsItem mapToItem(Agent agent) {
        return new RunnableSettingsItem(
                agent.getName(),
                agent.isValid()
                        ? V.L("Settings.SaleRules.Agent.Valid")
                        : V.L("Settings.SaleRules.Agent.Invalid"),
                () -> editAgentScenario.runWith(agent)
        );
    }

    @Override
    public void onResume() {
        // Rebuilding before updateHead makes the list, status texts and button visibility reflect
        // changes made while the edit scenario was open.
        showPage();
        updateHead();
    }

    @Override
    public String getHeaderTitle() {
        return availableAgent.getType().getDescription();
    }
}
