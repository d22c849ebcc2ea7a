/*
 * Lists the bank terminal's service operations, with an optional daily log entry first, and runs
 * the one the user picks. While the terminal works, a dialog shows its progress messages. Each
 * non-empty slip returned is then printed on the fiscal printer, and the scenario ends. If
 * anything throws, an error dialog offers a retry or an exit. The bank and fp fields are filled by
 * the callbacks that init registers, and both actions use them.
 */
package ru.vallera.viki.touch.scenarios.settings.equipment.bank;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.Bank;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.BankReportDocument;
import ru.vallera.pos.fiscalprinter.FiscalPrinter;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsParams;
import ru.vallera.viki.core.scenarios.settings.equipment.bank.BankOperationsScenario;
import ru.vallera.viki.dependencies.VikiBundleManager;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Сценарий банковских операций.
 *
 */
public class BankOperationsScenarioImpl implements BankOperationsScenario {
	private static final Logger log = LoggerFactory.getLogger(BankOperationsScenarioImpl.class);
	private Bank bank;
	private FiscalPrinter fp;
	@UI
	private DialogManager dialogManager;

	@Override
	public void init() {
		// The callbacks store beans once they are available, and runDailyLog and runOperation
		// dereference bank and fp, so both must be assigned before a list action fires.
		VikiBundleManager.getBeanWhenAvailable(FiscalPrinter.class, it -> fp = it);
		VikiBundleManager.getBeanWhenAvailable(Bank.class, it -> bank = it);
	}

	@Override
	public void executeSynced(BankOperationsParams bankOperationsParams) {
		// Closing the list without choosing anything ends the scenario.
		ListBoxBuilder listBox = ListBoxBuilder.of(V.L("Shifts.SelectBankOperations")).close(this::completeScenario);
		if (bankOperationsParams.isShowDailyLog()) {
			listBox.action(V.L("Shifts.BankOperations.DailyLog"), this::runDailyLog);
		}
		// Each operation becomes an entry labelled with its title, and selecting it passes that
		// operation object to runOperation.
		listBox.actions(bankOperationsParams.getOperations(), BankOperation::getTitle, this::runOperation);
		dialogManager.showDialog(listBox.build());
	}

	private void runDailyLog() {
		try {
			// The dialog shown here is the same object whose description the progress callback
			// rewrites, so each message from the terminal replaces the dialog text.
			SimpleDialogEntity dialog = DialogsPayment.warnFollowBankTerminalInstructions();
			dialogManager.showDialog(dialog);
			for (List<String> slip : bank.dailyLog(s -> dialog.getDescription().set(s))) {
				// A slip is a list of text lines, and empty slips are skipped so that no blank
				// document is printed.
				if (!slip.isEmpty()) {
					fp.printBankReportDocument(new BankReportDocument(slip));
				}
			}
			// The scenario completes only after every slip has printed, so a printer failure leads
			// to the error dialog instead.
			completeScenario();
		} catch (Exception e) {
			log.error("", e);
			// Retry calls runDailyLog again, which repeats the terminal call as well as the
			// printing.
			dialogManager.showDialog(DialogsShifts.alertBankOperationError(e.getMessage(), this::runDailyLog, this::completeScenario));
		}

	}

	private void runOperation(BankOperation operation) {
		try {
			SimpleDialogEntity dialog = DialogsPayment.warnFollowBankTerminalInstructions();
			dialogManager.showDialog(dialog);
			// If the terminal returns two slips and one is empty, only one document is printed.
			List<List<String>> slips = bank.processServiceOperation(operation, s -> dialog.getDescription().set(s));
			for (List<String> slip : slips) {
				if (!slip.isEmpty()) {
					fp.printBankReportDocument(new BankReportDocument(slip));
				}
			}
			completeScenario();
		} catch (Exception e) {
			log.error("", e);
			// The retry lambda captures the same operation, so a retry repeats exactly the failed
			// request.
			dialogManager.showDialog(DialogsShifts.alertBankOperationError(e.getMessage(), () -> runOperation(operation), this::completeScenario));
		}
	}
}
