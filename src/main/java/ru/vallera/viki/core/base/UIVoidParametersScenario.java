package ru.vallera.viki.core.base;

/**
 * Interactive scenario that takes no parameters and gives a result of type R.
 */
public interface UIVoidParametersScenario<R> extends UIScenario<Void, R> {

	void executeSynced();

	@Override
	default void executeSynced(Void params) {
		executeSynced();
	}

	@Override
	default boolean requireParams() {
		return false;
	}
}
