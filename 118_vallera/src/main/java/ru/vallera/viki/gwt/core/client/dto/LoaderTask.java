/*
 * Runs a loading task whose info is a LoaderInfo, and holds two client properties for progress: a
 * percent as a Long and a description text. As a TaskWithGwtEvent, it gives the task framework a
 * LoaderEvent that wraps this task, so handlers can read the same properties.
 */
package ru.vallera.viki.gwt.core.client.dto;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.properties.VikiClientProperty;
import ru.vallera.viki.gwt.core.client.tasks.Task;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.LoaderEvent;

public class LoaderTask extends Task<LoaderInfo> implements TaskWithGwtEvent {
    private VikiClientProperty<Long> percent;
    private VikiClientProperty<String> description;

    public VikiClientProperty<Long> getPercent() {
        return percent;
    }

    public void setPercent(VikiClientProperty<Long> percent) {
        this.percent = percent;
    }

    public VikiClientProperty<String> getDescription() {
        return description;
    }

    /**
     * Unlike setPercent, this setter returns the task so it can be chained.
     */
    public LoaderTask setDescription(VikiClientProperty<String> description) {
        this.description = description;
        return this;
    }

    @Override
    public String toString() {
        return "LoaderTask{" +
                "info=[" + info + "]" +
                ", percent=" + percent +
                ", description=" + description +
                '}';
    }

    @Override
    public GwtEvent createGwtEvent() {
        // A new event is built on each call and holds this task itself, not a copy of its
        // properties.
        return new LoaderEvent(this);
    }
}
