package ru.vallera.viki.core.scenarios.common;

import java.util.Optional;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * Marker interface that declares no members beyond UIVoidScenario.
 */
public interface InstructionsScenario extends UIVoidScenario {

	/**
	 * The form callers use to open the instructions at a given address. The instructions dialog
	 * shows its own address, so the one given is not passed on.
	 */
	default Optional<Void> runWith(String url) {
		return run();
	}
}
