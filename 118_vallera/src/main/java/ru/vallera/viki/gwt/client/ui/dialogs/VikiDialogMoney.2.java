package ru.vallera.viki.gwt.client.ui.dialogs;

import com.google.gwt.dom.client.Style;

import ru.vallera.viki.gwt.client.ui.components.VikiButton;
import ru.vallera.viki.gwt.client.ui.dialogs.base.VikiDialogNumeric;
import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.ShowMoneyDialogTask;

public class VikiDialogMoney extends VikiDialogNumeric<ShowMoneyDialogTask, BaseNumericInfo> {

    private VikiButton cancelButton;

    /**
     * GWT Constructor for LOCKED dialog.
     *
     * @param task Task to display.
     */
    public VikiDialogMoney(ShowMoneyDialogTask task) {
        super(task);
    }

    @Override
    protected void stylize() {
        super.stylize();
        addStyleName("cash-operation");
    }

    @Override
    protected void construct() {
        // super.construct must run first because it creates close and footer.
        super.construct();

        // HIDDEN keeps the close icon's layout space. The cancel button below takes over the same
        // close action.
        close.setVisibility(Style.Visibility.HIDDEN);

        cancelButton = VikiButton.build(task.getCloseAction());
        cancelButton.setShadow(1);

        // Index 0 puts cancel ahead of the existing footer buttons.
        footer.insert(cancelButton, 0);
    }

    @Override
    protected void registerProperties(ShowMoneyDialogTask task) {
        super.registerProperties(task);
        // Relies on construct having created cancelButton. Only its enabled state is bound.
        PropertyRegistrator.registerEnabledProperty(cancelButton, task.getCloseAction().getEnabled());
        addHandler(cancelButton, task.getCloseAction());
    }
}
