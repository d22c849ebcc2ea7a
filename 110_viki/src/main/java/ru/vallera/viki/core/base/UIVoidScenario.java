/*
 * Interactive scenario with neither parameters nor result: the no-argument executeSynced replaces
 * the Void form, and completeScenario completes with null.
 */
package ru.vallera.viki.core.base;

/**
 * Маркер-интерфейс интерактивного сценария без результата
 */
public interface UIVoidScenario extends UIScenario<Void, Void> {
	void executeSynced();


	default void completeScenario() {
		completeScenarioVoidResult();
	}

	@Override
	default void executeSynced(Void params) {
		executeSynced();
	}

	@Override
	default boolean requireParams() {
		// Lets run() pass null parameters.
		return false;
	}

	@Override
	default boolean isVoidResult() {
		return true;
	}

}
