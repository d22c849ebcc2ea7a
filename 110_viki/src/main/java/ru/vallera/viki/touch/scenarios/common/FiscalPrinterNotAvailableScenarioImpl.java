/*
 * Turns an optional fiscal printer status into one dialog, and each dialog's close action
 * completes the scenario. An empty optional means no printer is connected. Otherwise the status
 * value selects a specific alert, and any status not listed falls through to a generic error
 * dialog. The restart actions depend on whether the product runs standalone.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.Optional;

import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.annotations.Use;
import ru.vallera.viki.core.scenarios.common.FiscalPrinterNotAvailableScenario;
import ru.vallera.viki.core.scenarios.common.shutdown.ShutdownScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsFiscal;
import ru.vallera.viki.gwt.dialogs.collection.DialogsShifts;
import ru.vallera.viki.gwt.main.UI;
import ru.cynelin.start.StartProductInfo;

public class FiscalPrinterNotAvailableScenarioImpl implements FiscalPrinterNotAvailableScenario {

	@Use
	private ShutdownScenario shutdown;

	@UI
	public DialogManager dialogManager;

	@Override
	public void executeSynced(Optional<StatusFP> params) {

		// Standalone installations get a soft restart from the error dialogs; the others get a
		// full restart.
		boolean standalone = StartProductInfo.getInstance().isStandalone();
		if (!params.isPresent()) {
			dialogManager.showDialog(
					DialogsFiscal.alertFiscalNotConnected(
							standalone ? () -> shutdown.softRestart(ExitReason.ERROR_DIALOG) : () -> shutdown.restart(ExitReason.ERROR_DIALOG),
							this::completeScenario, standalone
					)
			);
			return;
		}
		StatusFP.Status status = params.get().getStatus();
		// A paper-out status and an open-cover status both show the same out-of-paper alert.
		if (status == StatusFP.Status.END_PAPER || status == StatusFP.Status.OPEN_COVER) {
			dialogManager.showDialog(
					DialogsFiscal.alertFiscalOutOfPaper(this::completeScenario)
			);
		} else if (status == StatusFP.Status.NORMAL) {
			dialogManager.showDialog(
					DialogsFiscal.successFiscalIsConnected(this::completeScenario)
			);
		} else if (status == StatusFP.Status.SHIFT_IS_OVER) {
			dialogManager.showDialog(
					DialogsShifts.alertShift(this::completeScenario)
			);
		} else if (status == StatusFP.Status.OPERATION_LOCKED) {
			dialogManager.showDialog(
					DialogsFiscal.alertOperationLocked("Операция не доступна", params.get().getDescriptions().stream().findFirst().orElse(""), this::completeScenario)
			);
		} else {
			// Every remaining status shows the first description as the error text, and this
			// dialog offers the same restart choice as the not-connected alert.
			dialogManager.showDialog(
					DialogsFiscal.alertFiscalError(
							params.get().getDescriptions().stream().findFirst().orElse(""),
							standalone ? () -> shutdown.softRestart(ExitReason.ERROR_DIALOG) : () -> shutdown.restart(ExitReason.ERROR_DIALOG),
							this::completeScenario, standalone
					)
			);
		}
	}
}
