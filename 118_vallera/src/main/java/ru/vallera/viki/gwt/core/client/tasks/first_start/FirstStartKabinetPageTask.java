/*
 * Pairs a first-start cabinet page task with a dialog action for connecting, and turns the task
 * into a GWT event so that handlers receive it through the event's updatePage dispatch.
 */
package ru.vallera.viki.gwt.core.client.tasks.first_start;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dialogs.simple.DialogAction;
import ru.vallera.viki.gwt.core.client.dto.first_start.FirstStartKabinetPageInfo;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.first_start.FirstStartKabinetPageEvent;

public class FirstStartKabinetPageTask extends Task<FirstStartKabinetPageInfo> implements TaskWithGwtEvent {

    private DialogAction connectAction;

    public DialogAction getConnectAction() {
        return connectAction;
    }

    /**
     * Returns this task so the setter can be chained right after construction.
     */
    public FirstStartKabinetPageTask setConnectAction(DialogAction connectAction) {
        this.connectAction = connectAction;
        return this;
    }

    @Override
    public GwtEvent createGwtEvent() {
        return new FirstStartKabinetPageEvent(this);
    }
}
