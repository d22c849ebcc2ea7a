package ru.vallera.viki.gwt.core.client.tasks;

import com.google.gwt.event.shared.GwtEvent;

import ru.vallera.viki.gwt.core.client.dto.Info;
import ru.vallera.viki.gwt.core.client.tasks.gwtevents.ChangePlaceEvent;

/**
 * Switches the browser to a place (by its name), then runs the task given with it, if any.
 */
public class ChangePlaceTask extends Task<Info> implements TaskWithGwtEvent {

	private String place;
	private TaskWithGwtEvent task;

	public ChangePlaceTask() {
	}

	public ChangePlaceTask(String place) {
		this.place = place;
	}

	public ChangePlaceTask(String place, TaskWithGwtEvent task) {
		this.place = place;
		this.task = task;
	}

	public String getPlace() {
		return place;
	}

	public TaskWithGwtEvent getTask() {
		return task;
	}

	@Override
	public GwtEvent createGwtEvent() {
		return new ChangePlaceEvent(this);
	}
}
