/*
 * Asks the cashier for a cash-in sum and runs the tech-process cash-in with it. executeSynced
 * shows the input dialog: its confirm action calls cashIn, and its cancel action completes the
 * scenario. cashIn brackets tp.cashIn between checkOperationAvailableScenario.runWith(true) and
 * runWith(false), and answers the listener callbacks. It supplies the sum, mirrors status texts in
 * a spinner, reports errors, and pushes documents on finish. The scenario is completed after
 * tp.cashIn returns.
 */
package ru.vallera.viki.touch.scenarios.shifts.money;

import ru.vallera.pos.check.IntroductionEntity;
import ru.vallera.pos.techprocess.CashInScenarioListener;
import ru.vallera.pos.techprocess.TechProcessInterface;
import ru.vallera.viki.core.annotations.ForbiddenStates;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.base.ForbiddenState;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.purchase.CheckOperationAvailableScenario;
import ru.vallera.viki.core.scenarios.shifts.money.CashInScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.server.hub.HubServerBridge;

/**
 * Cash-in: the cashier types the amount, the tech process saves and prints the cash-in document.
 * The parameter is the caption of the button that leaves without a cash-in.
 */
@ForbiddenStates({ForbiddenState.FISCAL_PRINTER_NOT_AVAILABLE, ForbiddenState.SHIFT_IS_CLOSED})
public class CashInScenarioImpl implements CashInScenario {

	// Both fields are filled by the callbacks registered in init, once the beans exist. cashIn
	// dereferences both, so it relies on init having run and the beans having arrived.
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
		dialogManager.showDialog(DialogsShifts.inputCashSum(V.L("Shifts.CashIn"), null, V.L("Shifts.CashIn"), cancelCaption,
				this::cashIn, this::completeScenario));
	}

	private void cashIn(Long sum) {
		// The true/false pair encloses the tech-process call. Keep any new step that belongs to
		// the operation between the two calls.
		checkOperationAvailableScenario.runWith(true);
		tp.cashIn(new CashInScenarioListener() {
			@Override
			public IntroductionEntity requireIntroduction() {
				IntroductionEntity introduction = new IntroductionEntity();
				// The sum from the input dialog is copied into the introduction unchanged; no unit
				// conversion happens here.
				introduction.setValue(sum);
				return introduction;
			}

			@Override
			public boolean errorTryRepeat(Exception e) {
				// Every error is shown through PrintErrorScenario, and true is returned each time,
				// so the tech process is asked to try again rather than give up.
				PrintErrorScenario.run(e);
				return true;
			}

			@Override
			public void showStatus(String status) {
				dialogManager.showSpinner(status);
			}

			@Override
			public void finish() {
				// The spinner raised by showStatus is hidden first. Then the hub sends the new
				// documents and counters on.
				dialogManager.hideSpinner();
				hub.sendDocumentsAndCounters();
			}
		});
		checkOperationAvailableScenario.runWith(false);
		// This completes the scenario without a result once the tech process has returned.
		completeScenario();
	}
}
