/*
 * Describes a summing screen over a plain Info payload. It holds a to-check action and a multiply
 * action, an amount and a caption, and a caption and visibility flag for the selected tax mode.
 * Unlike the Show task classes here, it implements neither event interface and defines no
 * createGwtEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;

/**
 * Задача отображения сумматора
 */
public class SummarizeTask extends Task<Info> {

    private DialogAction toCheckAction;
    private DialogAction multiplyAction;
    /**
     * The amount is kept as a String property, so this class does no arithmetic on it.
     */
    private VikiClientProperty<String> amount;
    private VikiClientProperty<String> caption;
    private VikiClientProperty<String> selectedTaxModeCaption;
    private VikiClientProperty<Boolean> selectedTaxModeVisible;

    public void setToCheckAction(DialogAction toCheckAction) {
        this.toCheckAction = toCheckAction;
    }

    public DialogAction getToCheckAction() {
        return toCheckAction;
    }

    public void setMultiplyAction(DialogAction multiplyAction) {
        this.multiplyAction = multiplyAction;
    }

    public DialogAction getMultiplyAction() {
        return multiplyAction;
    }

    public VikiClientProperty<String> getAmount() {
        return amount;
    }

    public void setAmount(VikiClientProperty<String> amount) {
        this.amount = amount;
    }

    public VikiClientProperty<String> getCaption() {
        return caption;
    }

    public void setCaption(VikiClientProperty<String> caption) {
        this.caption = caption;
    }

    public void setSelectedTaxModeCaption(VikiClientProperty<String> selectedTaxModeCaption) {
        this.selectedTaxModeCaption = selectedTaxModeCaption;
    }

    public VikiClientProperty<String> getSelectedTaxModeCaption() {
        return selectedTaxModeCaption;
    }

    /**
     * Named with "is" but returns the property object, not a boolean, so callers read the flag
     * from the returned property.
     */
    public VikiClientProperty<Boolean> isSelectedTaxModeVisible() {
        return selectedTaxModeVisible;
    }

    public void setSelectedTaxModeVisible(VikiClientProperty<Boolean> selectedTaxModeVisible) {
        this.selectedTaxModeVisible = selectedTaxModeVisible;
    }
}
