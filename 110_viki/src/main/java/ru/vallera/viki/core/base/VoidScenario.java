/*
 * Scenario with neither parameters nor result: the no-argument execute is bridged from
 * execute(Void), which always returns null.
 */
package ru.vallera.viki.core.base;

/**
 * Маркер-интерфейс сценария без параметров и результата
 */
public interface VoidScenario extends Scenario<Void, Void> {

	void execute();

	@Override
	default Void execute(Void params) {
		this.execute();
		return null;
	}

	@Override
	default boolean requireParams() {
		// Tells callers no parameter is needed.
		return false;
	}

	@Override
	default boolean isVoidResult() {
		return true;
	}

}
