package ru.vallera.viki.core.scenarios.recovery;

import ru.cynelin.start.services.mission_control.StartProblem;
import ru.vallera.viki.core.base.ModeScenario;

public interface RecoveryMode extends ModeScenario {

	/**
	 * Shows the mode for the problem that stopped the start.
	 */
	void onActivateMode(StartProblem problem);

	default void executeWith(StartProblem problem) {
		onActivateMode(problem);
	}
}
