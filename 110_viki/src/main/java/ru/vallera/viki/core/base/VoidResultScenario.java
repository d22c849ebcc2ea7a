package ru.vallera.viki.core.base;

/**
 * Маркер-интерфейс для неинтерактивного сценария, который не возвращает результат
 */
public interface VoidResultScenario<P> extends Scenario<P, Void> {

	void executeWith(P params);

	@Override
	default Void execute(P params) {
		// execute always returns null after this call, since Void allows no other value.
		executeWith(params);
		return null;
	}

	@Override
	default boolean isVoidResult() {
		return true;
	}
}
