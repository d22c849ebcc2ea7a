/*
 * The check comes from the check service, and a null check ends with a void result. The stored
 * agent id is looked up in the payment agents settings to caption the list. When no agent has that
 * id, the caption falls back to the select prompt text. Edit completes with SELECT and delete with
 * DELETE; this scenario changes nothing on the check itself.
 */
package ru.vallera.viki.touch.scenarios.purchase.agent;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.scenarios.purchase.SelectResult;
import ru.vallera.viki.core.scenarios.purchase.agent.AgentSelectionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Without an agent on the check, this goes straight to selection. Otherwise it offers to change or
 * delete the current one; closing the list, or no open check, gives no result.
 */
public class AgentSelectionScenarioImpl implements AgentSelectionScenario {

	@UI
	private DialogManager dialogManager;

	/**
	 * Holds null until the bundle manager hands the service to the callback set in init.
	 */
	private CheckService checkService;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
	}

	@Override
	public void executeSynced() {
		PurchaseEntity check = checkService.getCheck();
		if (check == null) {
			completeScenarioVoidResult();
			return;
		}
		if (check.getAgentId() == null) {
			completeScenario(SelectResult.SELECT);
			return;
		}
		Agent agent = SettingsManager.getSettings(PaymentAgentsSettings.class).getAgentById(check.getAgentId());
		// An id that no longer matches any configured agent still opens the list, under the select
		// prompt caption, so the cashier can replace or delete it.
		dialogManager.showDialog(ListBoxBuilder.of(agent != null ? agent.getName() : V.L("Purchase.Agent.Select"))
				.close(this::completeScenarioVoidResult)
				.action(V.L("Common.Buttons.Edit"), () -> completeScenario(SelectResult.SELECT))
				.action(V.L("Common.Buttons.Delete"), () -> completeScenario(SelectResult.DELETE))
				.build());
	}
}
