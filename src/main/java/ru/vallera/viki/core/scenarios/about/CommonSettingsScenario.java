package ru.vallera.viki.core.scenarios.about;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.core.events.IdleEventListener;
import ru.vallera.viki.core.scenarios.settings.SettingsMode;

/**
 * Settings page scenario: going idle returns to the settings mode, the finish (back) event completes the page.
 */
public interface CommonSettingsScenario extends HeadableScenario, IdleEventListener, FinishEventListener {

	@Override
	default void beforeIdle() {
		IdleEventListener.super.beforeIdle();
		ScenarioExecutionManager.switchMode(SettingsMode.class);
	}

	@Override
	default void onFinishEvent() {
		ScenarioExecutionManager.completeCurrentScenario();
	}
}
