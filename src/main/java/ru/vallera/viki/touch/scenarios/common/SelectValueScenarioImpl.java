/*
 * Asks the user to pick one value from the params and finishes the scenario with it. The select
 * box marks the value equal to the selected one and returns the confirmed item's id, which is the
 * value itself. The list has one action per value. Cancel in either dialog completes with no
 * result.
 */
package ru.vallera.viki.touch.scenarios.common;

import java.util.stream.Collectors;

import ru.vallera.viki.core.scenarios.common.SelectValueParams;
import ru.vallera.viki.core.scenarios.common.SelectValueScenario;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.SelectBoxInfo;
import ru.vallera.viki.gwt.dialogs.DialogManager;
import ru.vallera.viki.gwt.entities.dialog.listbox.ListBoxBuilder;
import ru.vallera.viki.gwt.entities.dialog.selectbox.SelectBoxEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.settings.RadioSettingsItem;
import ru.vallera.viki.gwt.main.UI;
import ru.vallera.viki.lang.V;

/**
 * Choice of one value: a select box with the current value marked (SELECT_BOX), otherwise a list with one line per
 * value. Cancel gives no result.
 */
public class SelectValueScenarioImpl implements SelectValueScenario {

	@UI
	private DialogManager dialogManager;

	@Override
	public void executeSynced(SelectValueParams params) {
		if (params.getDialogType() == SelectValueParams.DialogType.SELECT_BOX) {
			// Each value becomes a radio item with its description and the value as id. For values
			// A and B with B selected, only B's item is marked. The cast fixes Runnable as the
			// target type of the cancel method reference.
			SelectBoxEntity<RadioSettingsItem<Object>> entity = new SelectBoxEntity<RadioSettingsItem<Object>>(
					params.getValues().stream()
							.map(v -> new RadioSettingsItem<Object>(params.getDescription(v), v, v.equals(params.getSelected())))
							.collect(Collectors.toList()),
					new SelectBoxInfo(params.getTitle()), V.L("Common.Buttons.Confirm"))
							.setCloseAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")),
									(Runnable) this::completeScenarioVoidResult))
							.setConfirmConsumer(item -> completeScenario(item.getId()));
			dialogManager.showSelectBox(entity);
		} else {
			ListBoxBuilder builder = ListBoxBuilder.of(params.getTitle()).close(this::completeScenarioVoidResult);
			// Each action closes over its own value, so pressing a line completes the scenario
			// with exactly that value.
			params.getValues().forEach(v -> builder.action(params.getDescription(v), () -> completeScenario(v)));
			dialogManager.showDialog(builder.build());
		}
	}
}
