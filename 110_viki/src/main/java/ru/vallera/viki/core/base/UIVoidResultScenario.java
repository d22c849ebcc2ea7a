package ru.vallera.viki.core.base;

/*
* Интефейс для интерактивного сценария, который не возвращает результата
 */
public interface UIVoidResultScenario<P> extends UIScenario<P, Void> {

	default void completeScenario() {
		// Completes with null, the only value a Void result can have.
		completeScenarioVoidResult();
	}

	@Override
	default boolean isVoidResult() {
		return true;
	}

}
