/*
 * Interactive scenario whose result arrives later: execute calls executeSynced, refreshes the
 * header for HeadableScenario implementers and returns null. The real result is delivered when
 * completeScenario or completeScenarioOrElse calls ScenarioExecutionManager.complete.
 */
package ru.vallera.viki.core.base;

import java.util.Optional;

import ru.vallera.viki.core.ScenarioExecutionManager;
import ru.vallera.viki.core.events.RawKeyListener;
import ru.vallera.viki.gwt.UIManager;

/**
 * Маркер-интерфейс интерактивной части сценария
 */
@FunctionalInterface
public interface UIScenario<P, R> extends Scenario<P, R>, ResumeScenario, RawKeyListener {

	void executeSynced(P params);

	default void completeScenarioOrElse(Optional<R> result, R anotherResult) {
		// An empty Optional completes with anotherResult. Unlike completeScenario, this does not
		// close the dialog.
		ScenarioExecutionManager.complete(this, result.orElse(anotherResult));
	}

	default void completeScenarioVoidResult() {
		completeScenario(null);
	}

	default void completeScenario(R result) {
		// Closes the dialog before reporting the result to the manager.
		UIManager.getUISync().getDialogManager().closeDialog();
		ScenarioExecutionManager.complete(this, result);
	}

	@Override
	default R execute(P params) {
		executeSynced(params);
		if (this instanceof HeadableScenario) {
			((HeadableScenario) this).updateHead();
		}
		// This null is not the scenario's result; the result is passed later through complete.
		return null;
	}

	@Override
	default void onResume() {
		if (this instanceof HeadableScenario) {
			((HeadableScenario) this).updateHead();
		}
	}

}
