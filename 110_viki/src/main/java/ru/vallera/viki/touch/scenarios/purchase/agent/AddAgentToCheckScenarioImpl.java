/*
 * Lets the cashier attach a payment agent to the current check or remove it. `init` registers
 * callbacks that fill the check service and fiscal printer fields when those beans appear, and
 * `executeSynced` needs both. `executeSynced` first asks the agent selection scenario what to do.
 * On delete, it confirms and then clears the agent. Otherwise it offers the agent types that the
 * printer's work modes allow and that have valid agents, then `selectAgent` and `completeAgent`
 * write the chosen agent's id to the check and its name to the purchase screen.
 */
package ru.vallera.viki.touch.scenarios.purchase.agent;

import java.util.List;
import java.util.stream.Collectors;

import ru.vallera.pos.check.CheckService;
import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.pos.fiscalprinter.agents.Agent;
import ru.vallera.pos.fiscalprinter.agents.AvailableAgent;
import ru.vallera.pos.settings.PaymentAgentsSettings;
import ru.vallera.pos.settings.SettingsManager;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.purchase.SelectResult;
import ru.vallera.viki.core.scenarios.purchase.agent.AddAgentToCheckScenario;
import ru.vallera.viki.core.scenarios.purchase.agent.AgentSelectionScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPurchase;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.gwt.places.sale.PurchaseManager;
import ru.vallera.viki.lang.V;

public class AddAgentToCheckScenarioImpl implements AddAgentToCheckScenario {

	@UI
	private DialogManager dialogManager;

	@UI
	private PurchaseManager purchaseManager;

	@Use
	private AgentSelectionScenario agentSelectionScenario;

	private FiscalPrinter fp;
	/**
	 * Holds the agent type list so the Back button of the second-level list can reopen it.
	 */
	private ListBoxEntity dialog;

	private CheckService checkService;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(CheckService.class, it -> checkService = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void executeSynced() {
		SelectResult result = agentSelectionScenario.run().orElse(null);
		// An empty result from the selection scenario ends the scenario with no change to the
		// check.
		if (result == null) {
			completeScenarioVoidResult();
			return;
		}
		if (result == SelectResult.DELETE) {
			PurchaseEntity check = checkService.getCheck();
			// The agent's name for the confirmation text comes from settings, looked up by the
			// agent id stored on the check.
			Agent agent = SettingsManager.getSettings(PaymentAgentsSettings.class).getAgentById(check.getAgentId());
			dialogManager.showDialog(DialogsPurchase
					.warnConfirmation(
							DialogImage.BAD, V.L("Common.Buttons.Delete"),
							V.L("Purchase.RemoveAgent", agent.getName()),
							null,
							() -> {
								// Both the stored check and the on-screen agent label are cleared,
								// so they stay in step.
								checkService.updatePurchaseEntity(check.setAgentId(null));
								purchaseManager.setPaymentAgent(null);
								completeScenarioVoidResult();
							},
							this::completeScenarioVoidResult
					)
			);
			return;
		}

		// Work modes become agent types, and a type is offered only if it has at least one valid
		// agent.
		List<DialogServerAction> actions =
				WorkMode.toAvailableAgents(fp.getInfo().getWorkModes())
				.map(wm -> new AvailableAgent(wm.getAgentType()))
				.filter(agent -> !agent.getValidAgents().isEmpty())
				.map(agent -> new DialogServerAction(() -> selectAgent(agent), agent.getType().getDescription()))
				.collect(Collectors.toList());


		// If the printer allows no agent type with valid agents, the scenario ends without a
		// dialog.
		if (actions.isEmpty()) {
			completeScenarioVoidResult();
			return;
		}

		dialog = ListBoxBuilder.of(V.L("Purchase.Agent.Type.Select")).close(this::completeScenarioVoidResult).actions(actions).build();

		dialogManager.showDialog(dialog);
	}

	private void selectAgent(AvailableAgent agent) {
		List<Agent> agents = agent.getValidAgents();
		if (agents.isEmpty()) {
			completeScenarioVoidResult();
			return;
		}

		// With exactly one valid agent, it is applied at once and no second list is shown.
		if (agents.size() == 1) {
			completeAgent(agents.get(0));
			return;
		}

		dialogManager.showDialog(ListBoxBuilder.of(agent.getType().getDescription())
				.close(V.L("Common.Buttons.Back"), () -> dialogManager.showDialog(dialog))
				.actions(agents
						.stream()
						.map(
								a -> {
									DialogServerAction action = new DialogServerAction(() -> completeAgent(a), a.getName());
									action.setEnabledInner(agent.getAgents().stream().anyMatch(Agent::isValid));
									return action;
								}
						)
						.collect(Collectors.toList())
				)
				.build());
	}

	/**
	 * The agent id is written to the check held by the check service, and the agent's name is
	 * shown on the purchase screen.
	 */
	private void completeAgent(Agent agent) {
		checkService.updatePurchaseEntity(checkService.getCheck().setAgentId(agent.getId()));
		purchaseManager.setPaymentAgent(agent.getName());
		completeScenarioVoidResult();
	}

}
