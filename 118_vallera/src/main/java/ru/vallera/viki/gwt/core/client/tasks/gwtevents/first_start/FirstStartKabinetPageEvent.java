/*
 * Carries a FirstStartKabinetPageTask through the GWT event bus: the static TYPE identifies the
 * event, and dispatch hands the wrapped task to a Handler's updatePage.
 */
package ru.vallera.viki.gwt.core.client.tasks.gwtevents.first_start;

import com.google.gwt.event.shared.EventHandler;
import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.tasks.first_start.FirstStartKabinetPageTask;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.AbstractEvent;

public class FirstStartKabinetPageEvent extends AbstractEvent<FirstStartKabinetPageTask, FirstStartKabinetPageEvent.Handler> {
    /**
     * One shared instance, returned by getAssociatedType; handlers must register under this same
     * TYPE to receive these events.
     */
    public static final GwtEvent.Type<Handler> TYPE = new GwtEvent.Type<FirstStartKabinetPageEvent.Handler>();

    @Override
    public GwtEvent.Type<Handler> getAssociatedType() {
        return TYPE;
    }

    @Override
    protected void dispatch(Handler handler) {
        handler.updatePage(getEventTask());
    }

    public FirstStartKabinetPageEvent(FirstStartKabinetPageTask eventTask) {
        super(eventTask);
    }

    public interface Handler extends EventHandler {
        void updatePage(FirstStartKabinetPageTask task);
    }
}
