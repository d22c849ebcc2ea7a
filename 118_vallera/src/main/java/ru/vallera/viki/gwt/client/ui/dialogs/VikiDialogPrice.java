package ru.vallera.viki.gwt.client.ui.dialogs;

import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogNumeric;
import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.tasks.ShowPriceDialogTask;

/**
 * This component represents dialog for price input.
 */
public class VikiDialogPrice extends VikiDialogNumeric<ShowPriceDialogTask, BaseNumericInfo> {

    /**
     * Constructs VikiDialogPrice
     * @param task the task to execute considering GWT processing model
     */
    public VikiDialogPrice(ShowPriceDialogTask task) {
        super(task);
    }

    @Override
    protected void stylize() {
        // Keeps the base numeric styles and adds the price modifier on top.
        super.stylize();
        addStyleName("input-price");
    }
}
