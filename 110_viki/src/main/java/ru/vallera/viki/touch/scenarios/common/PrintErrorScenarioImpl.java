/*
 * Shows a dialog for a printing failure and ends the scenario based on what the operator chooses.
 * executeSynced takes the printer error from the params and hands it to handleError. handleError
 * picks a dialog from the exception class and, for fiscal printer errors, from the printer status.
 * Every button first completes the scenario and then runs its callback. Errors that match no
 * specific case fall through to a generic fiscal error dialog, which offers a restart or a repeat.
 */
package ru.vallera.viki.touch.scenarios.common;

import ru.vallera.pos.egais.exceptions.EgaisSendPurchaseException;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterException;
import ru.vallera.pos.fiscalprinter.exception.FiscalPrinterExceptionType;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenario;
import ru.vallera.viki.core.scenarios.common.PrintErrorScenarioParams;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscal;
import ru.vallera.viki.gwt.main.UI;
import ru.cynelin.start.StartProductInfo;

public class PrintErrorScenarioImpl implements PrintErrorScenario {

	@Use
	private ShutdownScenario shutdown;

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(PrintErrorScenarioParams params) {
		// With no error present, a generic "Unknown error" exception is used instead, so the
		// generic dialog still shows with that message; the cast assumes the optional holds an
		// Exception.
		Exception t=(Exception)params.getPrinterError().orElseGet(()->new Exception("Unknown error"));
		handleError(t, params.getOnRepeat(), params.getOnCancelReceipt());
	}

	private void handleError(Exception t, Runnable onRepeat, Runnable onCancelReceipt) {
		if(t instanceof FiscalPrinterException) {
			FiscalPrinterException fpe=(FiscalPrinterException)t;
			// A failure before fiscalization offers cancelling the receipt as well as repeating.
			if (fpe.getExceptionType() == FiscalPrinterExceptionType.BEFORE_FISCALIZE) {
				dialogManager.showDialog(DialogsFiscal.alertPurchaseRegistrationError(t.getMessage(), () -> completeAndRun(onCancelReceipt), () -> completeAndRun(onRepeat)));
				return;
			}
			StatusFP.Status exceptionType=fpe.getFiscalPrinterStatus();
			// Paper end and an open cover share one dialog whose only action is repeat.
			if(exceptionType==StatusFP.Status.END_PAPER || exceptionType==StatusFP.Status.OPEN_COVER) {
				dialogManager.showDialog(DialogsFiscal.alertFiscalOutOfPaper(() -> completeAndRun(onRepeat)));
				return;
			}
			// A fiscal printer exception whose status matches none of these checks continues to
			// the generic dialog below.
			if(exceptionType==StatusFP.Status.SHIFT_IS_OVER) {
				dialogManager.showDialog(DialogsFiscal.alertFiscalShiftIsOver(() -> completeAndRun(onRepeat)));
				return;
			}
		} else if(t instanceof EgaisSendPurchaseException) {
			EgaisSendPurchaseException exception=(EgaisSendPurchaseException)t;
			dialogManager.showDialog(
					DialogsFiscal.alertEgaisSendPurchaseError(exception.getMessage(), () -> completeAndRun(onCancelReceipt), () -> completeAndRun(onRepeat))
			);
			return;
		}
		// In standalone mode the restart button does a soft restart, otherwise a full restart,
		// both with TRY_REPEAT_ERROR; the same flag is passed into the dialog.
		boolean isStandalone=StartProductInfo.getInstance().isStandalone();
		dialogManager.showDialog(DialogsFiscal.alertFiscalError(t.getMessage(), isStandalone ?
				() -> shutdown.softRestart(ExitReason.TRY_REPEAT_ERROR) :
				() -> shutdown.restart(ExitReason.TRY_REPEAT_ERROR),
				() -> completeAndRun(onRepeat), isStandalone
				));
	}

	/**
	 * The scenario is completed before the callback runs; a null callback only completes it.
	 */
	private void completeAndRun(Runnable action) {
		completeScenario();
		if(action!=null)
			action.run();
	}

}
