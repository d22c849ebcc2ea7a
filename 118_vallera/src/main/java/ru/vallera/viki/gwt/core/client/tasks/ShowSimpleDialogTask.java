/*
 * Describes a simple two-button dialog over a SimpleDialogInfo payload. It holds left and right
 * dialog actions, caption, description and information texts, and a check box flag. createGwtEvent
 * wraps the task in a ShowSimpleDialogEvent. Only setCheckBox returns this for chaining; the other
 * setters return void.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowSimpleDialogEvent;

/**
 * Задача на отображения простого диалога
 */
public class ShowSimpleDialogTask extends BaseDialogTask<SimpleDialogInfo> {

    /**
     * Left and right actions are separate fields, so either may stay null while the other is set.
     */
    private DialogAction leftAction;
    private DialogAction rightAction;
    private VikiClientProperty<String> caption;
    private VikiClientProperty<String> description;
    private VikiClientProperty<String> information;
    private VikiClientProperty<Boolean> checkBox;

    public DialogAction getLeftAction() {
        return leftAction;
    }

    public void setLeftAction(DialogAction leftAction) {
        this.leftAction = leftAction;
    }

    public DialogAction getRightAction() {
        return rightAction;
    }

    public void setRightAction(DialogAction rightAction) {
        this.rightAction = rightAction;
    }

    public void setCaption(VikiClientProperty<String> caption) {
        this.caption = caption;
    }

    public VikiClientProperty<String> getCaption() {
        return caption;
    }

    public void setDescription(VikiClientProperty<String> description) {
        this.description = description;
    }

    public VikiClientProperty<String> getDescription() {
        return description;
    }

    public void setInformation(VikiClientProperty<String> information) {
        this.information = information;
    }

    public VikiClientProperty<String> getInformation() {
        return information;
    }

    /**
     * Passes this task itself, not its fields, to ShowSimpleDialogEvent.
     */
    @Override
    public GwtEvent createGwtEvent() {
        return new ShowSimpleDialogEvent(this);
    }

    public VikiClientProperty<Boolean> getCheckBox() {
        return checkBox;
    }

    public ShowSimpleDialogTask setCheckBox(VikiClientProperty<Boolean> checkBox) {
        this.checkBox = checkBox;
        return this;
    }
}
