package ru.vallera.viki.gwt.places;

import ru.vallera.viki.gwt.core.client.tasks.TaskWithGwtEvent;
import ru.vallera.viki.gwt.launcher.RegistratorImpl;
import ru.vallera.viki.gwt.main.Manager;

/**
 * A place (screen) of the UI, shown by its name.
 */
public interface DefaultPlaceManager extends Manager {

	String getPlaceName();

	/**
	 * Switches the browser to this place.
	 */
	default void show() {
		RegistratorImpl.getInstance().getToUIEventBus().changeMode(getPlaceName());
		doAfterShow();
	}

	/**
	 * Run once the place is shown.
	 */
	default void doAfterShow() {
	}

	/**
	 * Switches the browser to this place and runs the task there.
	 */
	default void showWith(TaskWithGwtEvent task) {
		RegistratorImpl.getInstance().getToUIEventBus().changeMode(getPlaceName(), task);
	}
}
