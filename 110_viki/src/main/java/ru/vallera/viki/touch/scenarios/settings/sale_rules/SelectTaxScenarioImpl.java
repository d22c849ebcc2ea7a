/*
 * Shows a single-choice tax dialog whose header and current tax come from the parameter. It
 * completes with a Tax in both outcomes: the chosen one on confirm, and the original one on
 * cancel.
 */
package ru.vallera.viki.touch.scenarios.settings.sale_rules;

import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenario;
import ru.vallera.viki.core.scenarios.settings.sale_rules.SelectTaxScenarioParameter;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.catalog.Tax;

public class SelectTaxScenarioImpl implements SelectTaxScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(SelectTaxScenarioParameter taxParameter) {
		SelectBoxEntity<RadioSettingsItem<Tax>> selectBoxEntity = new SelectBoxEntity<>(
				Stream.of(Tax.values()).map(t -> makeSelectElement(t, t == taxParameter.getTax())).collect(Collectors.toList()),
				new SelectBoxInfo(taxParameter.getDialogHeader()),
				V.L("Common.Buttons.Save")
		)
				.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), () -> completeScenario(taxParameter.getTax())))
				.setConfirmConsumer(item -> onSelectSummarizeTax(taxParameter, item.getId()));
		dialogManager.showSelectBox(selectBoxEntity);
	}

	private void onSelectSummarizeTax(SelectTaxScenarioParameter taxParameter, Tax tax) {
		// The optional change callback runs with the new tax before the scenario completes. When
		// no callback is given, only the scenario result carries the choice.
		taxParameter.getOnChangeTax().ifPresent(consumer -> consumer.accept(tax));
		completeScenario(tax);
	}

	private RadioSettingsItem<Tax> makeSelectElement(Tax tax, boolean selected) {
		return new RadioSettingsItem<>(tax.getDescription(), tax, selected);
	}
}
