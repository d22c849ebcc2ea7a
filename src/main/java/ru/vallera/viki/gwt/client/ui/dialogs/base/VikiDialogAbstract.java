package ru.vallera.viki.gwt.client.ui.dialogs.base;

import com.google.gwt.event.dom.client.HasClickHandlers;

import gwt.material.design.client.constants.IconType;
import gwt.material.design.client.constants.WavesType;
import gwt.material.design.client.ui.MaterialLink;

import ru.vallera.viki.gwt.client.ui.components.VikiPanel;
import ru.vallera.viki.gwt.core.client.dialogs.base.BaseAction;
import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.properties.PropertyRegistrator;
import ru.vallera.viki.gwt.core.client.tasks.BaseDialogTask;
import ru.vallera.viki.gwt.core.client.tasks.Task;

/**
 * Base of the dialogs the server shows: built from its task (construct, stylize, then the property
 * bindings). A task with a close action gets the close link, bound to that action and its
 * visibility; clicks of the dialog's controls go to the server under the task's entity id.
 */
public abstract class VikiDialogAbstract<T extends Task<I>, I extends Info> extends VikiPanel {

    protected final T task;
    protected final int entityId;
    protected MaterialLink close;

    protected VikiDialogAbstract(T task) {
        this.task = task;
        this.entityId = task.getEntityId();
        baseConstruct();
        baseStylize();
        registerProperties(task);
        DialogAction closeAction = getCloseAction();
        if (close != null && closeAction != null) {
            addHandler(close, closeAction);
            PropertyRegistrator.registerVisibleProperty(close::setVisible, closeAction.getVisible());
        }
    }

    protected void baseConstruct() {
        if (getCloseAction() != null) {
            close = new MaterialLink();
            close.setIconType(IconType.CLOSE);
            close.setWaves(WavesType.DEFAULT);
            add(close);
        }
        construct();
    }

    protected void baseStylize() {
        stylize();
        if (close != null) {
            close.addStyleName("viki-dialog-close");
        }
    }

    protected abstract void construct();

    protected abstract void stylize();

    protected abstract void registerProperties(T task);

    /**
     * A click on the widget sends the action to the server (nothing for a null action).
     */
    protected void addHandler(HasClickHandlers widget, BaseAction action) {
        PropertyRegistrator.registerHandler(widget, action, entityId);
    }

    /**
     * Whether the dialog is the card input that the wrapper lays out on its own.
     */
    public boolean isNewCardInput() {
        return false;
    }

    private DialogAction getCloseAction() {
        return task instanceof BaseDialogTask ? ((BaseDialogTask<?>) task).getCloseAction() : null;
    }
}
