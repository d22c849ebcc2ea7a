/*
 * Adds an on-screen numpad to the numeric dialog layout and moves the footer buttons next to it,
 * inside one wrapper in the body.
 */
package ru.vallera.viki.gwt.client.ui.dialogs.base;

import gwt.material.design.client.ui.html.Div;

import ru.vallera.viki.gwt.client.ui.keyboard.VikiNumpad;
import ru.vallera.viki.gwt.core.client.dto.BaseNumericInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiNumpadClientBus;
import ru.vallera.viki.gwt.core.client.tasks.ShowBaseNumericDialogTask;

public class VikiDialogNumeric<T extends ShowBaseNumericDialogTask<I>, I extends BaseNumericInfo> extends VikiDialog<T, I> {

    public VikiDialogNumeric(T task) {
        super(task);
    }

    @Override
    protected void construct() {
        super.construct();
        // Has to come after super.construct, because createBody moves the footer that
        // super.construct built.
        body.add(createBody());
    }

    protected Div createBody() {
        Div numpadWrapper = new Div("viki-dialog-numpad-wrapper");
        // The numpad uses the shared VikiNumpadClientBus instance and this dialog's entityId, and
        // enables the delimiter only when the task info asks for it.
        VikiNumpad numpad = new VikiNumpad(VikiNumpadClientBus.getInstance(), entityId);
        numpad.setDelimiterEnabled(task.getInfo().isDelimiterEnabled());
        numpadWrapper.add(numpad);
        numpadWrapper.add(footer);
        return numpadWrapper;
    }

}
