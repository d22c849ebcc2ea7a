/*
 * Base for dialog tasks that take typed input: it adds an input text property and a confirm action
 * and a switch action to what BaseDialogTask supplies, for any Info payload type.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Базовая задача для ввода в диалоге
 */
public abstract class AbstractEntryTask<T extends Info> extends BaseDialogTask<T> {

    private VikiClientProperty<String>  input;

    private DialogAction confirmAction;
    private DialogAction switchAction;

    public void setInput(VikiClientProperty<String> input) {
        this.input = input;
    }

    public VikiClientProperty<String> getInput() {
        return input;
    }

    /**
     * Returns this for chaining, but typed as AbstractEntryTask<T>, so a chain loses the subclass
     * type.
     */
    public AbstractEntryTask<T> setConfirmAction(DialogAction confirmAction) {
        this.confirmAction = confirmAction;
        return this;
    }

    public void setSwitchAction(DialogAction switchAction) {
        this.switchAction = switchAction;
    }

    public DialogAction getConfirmAction() {
        return confirmAction;
    }

    public DialogAction getSwitchAction() {
        return switchAction;
    }
}
