/*
 * Dialog task over a TextInfo payload that holds a list of dialog actions for a list box;
 * createGwtEvent wraps the task in a ShowListBoxEvent.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import java.util.List;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.TextInfo;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ShowListBoxEvent;

/**
 * Задача для отображения и взаимодействия с списочным полем
 */

public class ShowListBoxTask extends BaseDialogTask<TextInfo> {

    private List<DialogAction> actions;

    public void setActions(List<DialogAction> actions) {
        this.actions = actions;
    }

    public List<DialogAction> getActions() {
        return actions;
    }

    @Override
    public GwtEvent createGwtEvent() {
        return new ShowListBoxEvent(this);
    }


    /**
     * Reports only the actions list, not the payload or anything inherited from BaseDialogTask.
     */
    @Override
    public String toString() {
        return "ShowListBoxTask{" +
                "actions=" + actions +
                '}';
    }
}
