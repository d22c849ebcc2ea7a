package ru.vallera.viki.core.events;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.scenarios.common.ScreenSaverMode;

/**
 * The cash has been idle for the screensaver time.
 */
public interface IdleEventListener {

	/**
	 * Lets the scenario tidy up, then shows the screensaver.
	 */
	default void onIdle() {
		beforeIdle();
		ScenarioExecutionManager.switchMode(ScreenSaverMode.class);
	}

	/**
	 * What the scenario does before the screensaver replaces it; nothing by default.
	 */
	default void beforeIdle() {
	}
}
