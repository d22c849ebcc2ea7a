/*
 * Builds one list of report operations across all active payment processings, each labelled with
 * its processing's name. Choosing an operation asks for a date range, runs the operation for that
 * range and prints the returned lines on the fiscal printer. Closing the list or cancelling the
 * range completes without printing. A failure shows a dialog that either retries the same
 * operation and range or completes.
 */
package ru.vallera.viki.touch.scenarios.reports;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.cynelin.payment_systems.PaymentSystem;
import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.cynelin.payment_systems.ReportOperation;
import ru.cynelin.reports.ReportRangeDate;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.reports.PaymentSystemReportScenario;
import ru.vallera.viki.core.scenarios.reports.SelectDateRangeScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Reports of the active payment systems (shift screen menu): the cashier picks a report of a
 * processing and a date range; the report lines are printed.
 */
public class PaymentSystemReportScenarioImpl implements PaymentSystemReportScenario {
	private static final Logger log = LoggerFactory.getLogger(PaymentSystemReportScenarioImpl.class);

	private PaymentSystem paymentSystem;
	private FiscalPrinter fp;
	@UI
	private DialogManager dialogManager;
	@Use
	private SelectDateRangeScenario selectDateRangeScenario;

	@Override
	public void init() {
		// Both services come in through callbacks once their beans appear; until then the fields
		// are null.
		VikiBundleManager.getBeanWhenAvailable(PaymentSystem.class, it -> paymentSystem = it);
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
	}

	@Override
	public void executeSynced() {
		ListBoxBuilder listBox = ListBoxBuilder.of(V.L("Shifts.PaymentSystems.Operations")).close(this::completeScenario);
		for (PaymentSystemPlugin plugin : paymentSystem.getActiveProcessings()) {
			List<ReportOperation> operations = (List<ReportOperation>) plugin.getAvailableOperations();
			// The range scenario's result is read right away: from and to are copied into a
			// ReportRangeDate for print, and an empty result completes the scenario.
			listBox.actions(operations, op -> plugin.getReadableName() + ": " + op.getName(),
					op -> selectDateRangeScenario.run().ifPresentOrElse(range -> print(op, ReportRangeDate.of(range.getFrom(), range.getTo())), this::completeScenario));
		}
		dialogManager.showDialog(listBox.build());
	}

	private void print(ReportOperation operation, ReportRangeDate range) {
		try {
			dialogManager.showSpinner(V.L("Common.WaitPlease.Printing"));
			List<String> lines = operation.execute(range);
			// An empty line list skips printing but still hides the spinner and completes.
			if (!lines.isEmpty()) {
				fp.printBankReportDocument(new BankReportDocument(lines));
			}
			dialogManager.hideSpinner();
			completeScenario();
		} catch (Exception e) {
			log.error("", e);
			// Retry calls print again with the same operation and range, so the spinner and
			// execution repeat; the other choice completes.
			dialogManager.showDialog(DialogsShifts.alertBankOperationError(e.getMessage(), () -> print(operation, range), this::completeScenario));
		}
	}
}
