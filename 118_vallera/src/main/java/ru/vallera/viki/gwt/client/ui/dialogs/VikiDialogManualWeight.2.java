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
        // Base bindings are registered before the ones below.
        super.registerProperties(task);

        DialogAction switchAction = task.getSwitchAction();
        // The switch is bound only when both the button and the action exist. A null enabled value
        // counts as disabled.
        if (switchButton != null && switchAction != null) {
            PropertyRegistrator.registerProperty(
                    switchAction.getEnabled(),
                    value -> switchButton.setEnabled(GwtUtils.defaultIfNull((Boolean) value, false))
            );
            addHandler(switchButton, switchAction);
        }

        // Each new total re-renders the price and description. The raw input string is shown
        // unchanged in lblValue.
        PropertyRegistrator.registerProperty(
                task.getTotalPrice(), value -> refreshPriceAndDescription((Long) value)
        );
        PropertyRegistrator.registerProperty(task.getInput(), value -> lblValue.setText((String) value));
    }
}
