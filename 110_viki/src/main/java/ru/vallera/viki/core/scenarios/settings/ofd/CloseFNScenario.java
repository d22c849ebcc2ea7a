/*
 * Closing of the fiscal storage as a UI scenario; the default shortcuts fix the Boolean input or
 * finish with the result true.
 */
package ru.vallera.viki.core.scenarios.settings.ofd;

import java.util.Optional;

import ru.vallera.viki.core.base.UIScenario;

/**
 * <p>Закрытие фискального накопителя.</p>
 *
 */
public interface CloseFNScenario extends UIScenario<Boolean, Boolean> {

	/**
	 * Differs from silent() only by passing false instead of true.
	 */
	default Optional<Boolean> closeAndShutdown() {
		return runWith(false);
	}

	default Optional<Boolean> silent() {
		return runWith(true);
	}
	
	default void completeSuccessful() {
		completeScenario(true);
	}
}
