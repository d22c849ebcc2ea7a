package ru.vallera.viki.gwt.eventbus;

import ru.vallera.viki.executors.VikiValueAwaiter;
import ru.vallera.viki.gwt.core.client.commons.ModeChanger;
import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;

/**
 * Place changes and tasks from the program to the browser; they wait until the browser's core
 * service is there to carry them.
 */
public class ToUIEventBus {

	private final VikiValueAwaiter<ModeChanger> modeChanger = new VikiValueAwaiter<>("ToUIEventBus mode changer");

	public void setModeChanger(ModeChanger changer) {
		modeChanger.set(changer);
	}

	public void changeMode(String place) {
		modeChanger.waitFor().doChangeMode(place);
	}

	public void changeMode(String place, TaskWithGwtEvent task) {
		modeChanger.waitFor().doChangeMode(place, task);
	}

	public void send(TaskWithGwtEvent task) {
		modeChanger.waitFor().send(task);
	}
}
