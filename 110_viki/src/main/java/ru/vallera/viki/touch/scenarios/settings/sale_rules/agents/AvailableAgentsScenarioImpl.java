/*
 * Builds the top-level page of agent types that the fiscal printer's work modes allow, with a line
 * per type showing how many agents it has. Each showPage reads the printer info again, maps the
 * work modes to new AvailableAgent objects and replaces the stored list, so the page always
 * reflects the current printer state. Tapping a type opens the per-type agent list scenario. The
 * printer is injected asynchronously through init and is dereferenced without a check, so it must
 * be available before the first page is built.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules.agents;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.FiscalPrinterInfo;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.agents.AvailableAgent;
import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.settings.sale_rules.agents.AvailableAgentListScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.agents.AvailableAgentsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.entities.settings.BaseSettingsItem;
import ru.vallera.viki.gwt.entities.settings.RunnableSettingsItem;
import ru.vallera.viki.gwt.entities.settings.SettingsGroupItem;
import ru.vallera.viki.gwt.entities.settings.SettingsPageEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.settings.SettingsPlaceManager;
import ru.vallera.viki.lang.V;

public class AvailableAgentsScenarioImpl implements AvailableAgentsScenario {

    @UI
    private SettingsPlaceManager settingsManager;
    @Use
    private AvailableAgentListScenario availableAgentListScenario;
    /**
     * Starts empty and is replaced on every showPage.
     */
    private List<AvailableAgent> agents = Collections.emptyList();
    private FiscalPrinter fp;

    @Override
    public void init() {
        VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> this.fp = it);
    }

    @Override
    public void executeSynced() {
        showPage();
    }

    private void showPage() {
        // A null info, such as before the printer has reported, gives an empty page instead of an
        // error.
        FiscalPrinterInfo info = fp.getInfo();
        // One AvailableAgent is created per work mode yielded by toAvailableAgents, built from
        // that mode's agent type alone.
        agents = info != null
                ? WorkMode.toAvailableAgents(info.getWorkModes())
                    .map(wm -> new AvailableAgent(wm.getAgentType()))
                    .collect(Collectors.toList())
                : Collections.emptyList();

        settingsManager.showSettingPage(new SettingsPageEntity(new SettingsGroupItem(
                agents.stream().map(this::mapToItem)
                        .collect(Collectors.toList())
        )));
    }

    private BaseSettingsItem mapToItem(AvailableAgent agent) {
        // The count picks the subtitle: zero uses the localized empty text; any other count goes
        // to declension with the count and the three localized word forms keyed 1, 2_4 and 5_20.
        int agentsCount = agent.getAgents().size();
        return new RunnableSettingsItem(agent.getType().getDescription(),
                agentsCount == 0
                        ? V.L("Settings.SaleRules.Agent.Empty")
                        : CSStringUtils.declension(V.L("Settings.SaleRules.Agent.Description"), agentsCount, V.L("Settings.SaleRules.Agent.1"), V.L("Settings.SaleRules.Agent.2_4"), V.L("Settings.SaleRules.Agent.5_20")),
                () -> availableAgentListScenario.runWith(agent));
    }

    @Override
    public void onResume() {
        // Rebuilding here refreshes the agent counts after the user returns from the per-type
        // list.
        showPage();
        updateHead();
    }

    @Override
    public String getHeaderTitle() {
        return V.L("Settings.SaleRules.AgentsList");
    }
}
