package ru.vallera.viki.core.scenarios.settings.edo;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.FinishEventListener;

public interface EdoSettingsScenario extends UIVoidScenario, HeadableScenario, FinishEventListener {

	/**
	 * The text telling whether the page can be used now.
	 */
	String getDescription();

	/**
	 * Leaving the page completes it.
	 */
	@Override
	default void onFinishEvent() {
		ScenarioExecutionManager.completeCurrentScenario();
	}
}
