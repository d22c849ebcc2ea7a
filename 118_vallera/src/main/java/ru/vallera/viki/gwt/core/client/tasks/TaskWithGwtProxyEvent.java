/*
 * Lets a task supply a GwtProxyEvent; the default createGwtEvent returns that proxy event as its
 * GWT event.
 */
package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.tasks.gwtevents.proxyevents.GwtProxyEvent;

public interface TaskWithGwtProxyEvent extends TaskWithGwtEvent {

    @Override
    default GwtEvent createGwtEvent() {
        return createGwtProxyEvent();
    }

    GwtProxyEvent createGwtProxyEvent();
}
