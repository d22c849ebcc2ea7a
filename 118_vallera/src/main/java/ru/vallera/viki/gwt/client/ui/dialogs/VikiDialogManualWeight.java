/*
 * Manual-weight variant of the price dialog. It adds its own style class and, on top of the base
 * bindings, wires the optional switch button to the task's switch action. It also refreshes price
 * and description when the total changes, and mirrors the typed input into the value label.
 */
package ru.vallera.viki.gwt.client.ui.dialogs;

import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogWithPrice;
import ru.vallera.viki.gwt.client.utils.GwtUtils;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.PriceDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.ShowManualWeightDialogTask;

public class VikiDialogManualWeight extends VikiDialogWithPrice<ShowManualWeightDialogTask, PriceDialogInfo> {

	public VikiDialogManualWeight(ShowManualWeightDialogTask task) {
		super(task);
	}

	@Override
	protected void stylize() {
		super.stylize();
		addStyleName("numeric-manual-weight");
	}

	@Override
	protected void registerProperties(ShowManualWeightDialogTask task) {
		super.registerProperties(task);
		
		DialogAction switchAction = task.getSwitchAction();
		// Wired only when both the button and the action exist; a null enabled value disables the
		// button.
		if (switchButton != null && switchAction != null) {
			PropertyRegistrator.registerProperty(switchAction.getEnabled(), value -> {
				switchButton.setEnabled(GwtUtils.defaultIfNull(value, false));
			});
			addHandler(switchButton, switchAction);
		}
		
		PropertyRegistrator.registerProperty(task.getTotalPrice(), (Long given0) -> {refreshPriceAndDescription(given0);});
		PropertyRegistrator.registerProperty(task.getInput(), (String value) -> {lblValue.setText(value);});
	}
}
