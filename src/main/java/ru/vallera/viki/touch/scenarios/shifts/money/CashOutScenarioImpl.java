/*
 * Asks the cashier for a cash-out sum and runs the tech-process cash-out with it. executeSynced
 * shows the input dialog: confirm calls cashOut, and cancel completes the scenario with nothing
 * done. cashOut encloses tp.cashOut between checkOperationAvailableScenario.runWith(true) and
 * runWith(false). Its listener supplies the withdrawal, shows status texts in a spinner, reports
 * errors and, on finish, hides the spinner and sends documents and counters through the hub. The
 * scenario is completed after tp.cashOut returns.
 */
package ru.vallera.viki.touch.scenarios.shifts.money;

import ru.vallera.pos.check.WithdrawalEntity;
import ru.vallera.pos.techprocess.CashOutScenarioListener;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.shifts.money.CashOutScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;

/**
 * Cash-out: the cashier types the amount, the tech process saves and prints the cash-out document.
 * The parameter is the caption of the button that leaves without a cash-out.
 */
@ForbiddenStates({ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE, ForbiddenState.SHIFT_IS_CLOSED})
public class CashOutScenarioImpl implements CashOutScenario {

	// Both fields are set by the callbacks registered in init. They stay null until the beans are
	// available, and cashOut dereferences both.
	private HubServerBridge hub;
	private TechProcessInterface tp;

	@UI
	private DialogManager dialogManager;
	@Use
	private CheckOperationAvailableScenario checkOperationAvailableScenario;

	@Override
	public void init() {
		VikiBundleManager.getBeanWhenAvailable(HubServerBridge.class, it -> hub = it);
		VikiBundleManager.getBeanWhenAvailable(TechProcessInterface.class, it -> tp = it);
	}

	@Override
	public void executeSynced(String cancelCaption) {
		dialogManager.showDialog(DialogsShifts.inputCashSum(V.L("Shifts.CashOut"), null, V.L("Shifts.CashOut"), cancelCaption,
				this::cashOut, this::completeScenario));
	}

	private void cashOut(Long sum) {
		// The true/false pair encloses the tech-process call, so any new step of the cash-out
		// belongs between them.
		checkOperationAvailableScenario.runWith(true);
		tp.cashOut(new CashOutScenarioListener() {
			@Override
			public WithdrawalEntity requireWithdrawals() {
				WithdrawalEntity withdrawal = new WithdrawalEntity();
				// The same entered sum goes into both sumCoins and value. For example, an input of
				// 5000 sets both fields to 5000.
				withdrawal.setSumCoins(sum);
				withdrawal.setValue(sum);
				return withdrawal;
			}

			@Override
			public boolean errorTryRepeat(Exception e) {
				// Each error is shown through PrintErrorScenario, and true is always returned,
				// asking the tech process to repeat the step.
				PrintErrorScenario.run(e);
				return true;
			}

			@Override
			public void showStatus(String status) {
				dialogManager.showSpinner(status);
			}

			@Override
			public void finish() {
				// The spinner from showStatus is hidden before the hub sends documents and
				// counters.
				dialogManager.hideSpinner();
				hub.sendDocumentsAndCounters();
			}
		});
		checkOperationAvailableScenario.runWith(false);
		// This completes the scenario without a result after tp.cashOut has returned.
		completeScenario();
	}
}
