/*
 * Shows an alert that the given tax mode is absent; dismissing it completes the scenario and does
 * nothing else.
 */
package ru.vallera.viki.touch.scenarios.common;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.viki.core.scenarios.common.TaxModeAbsentScenario;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.dialogs.collection.DialogsPayment;
import ru.vallera.viki.gwt.main.UI;

public class TaxModeAbsentScenarioImpl implements TaxModeAbsentScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(TaxMode taxMode) {
		dialogManager.showDialog(DialogsPayment.alertTaxModeAbsent(taxMode, this::completeScenario));
	}
}
