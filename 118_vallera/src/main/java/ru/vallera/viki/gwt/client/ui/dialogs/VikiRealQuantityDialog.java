/*
 * Numeric quantity dialog that adds the item's name, taken from the task info, as a label in the
 * inherited header.
 */
package ru.vallera.viki.gwt.client.ui.dialogs;

import gwt.material.design.client.ui.html.Label;

import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogNumeric;
import ru.vallera.viki.gwt.core.client.dto.RealQuantityInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowRealQuantityDialogTask;

public class VikiRealQuantityDialog extends VikiDialogNumeric<ShowRealQuantityDialogTask, RealQuantityInfo> {

    public VikiRealQuantityDialog(ShowRealQuantityDialogTask task) {
        super(task);
        innerConstruct();
    }

    private void innerConstruct() {
        Label label = new Label(task.getInfo().getName());
        // Flex order -1 puts the name before header children that keep the default order 0; the
        // header must already exist when super(task) returns.
        label.setFlexOrder(-1);
        label.addStyleName("position-name");
        header.add(label);
    }
}
