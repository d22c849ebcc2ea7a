/*
 * Binds VoidResultScenario to RuntimeException and adds updateMaxCheckAmount for implementations.
 */
package ru.vallera.viki.core.scenarios.loader;

import ru.vallera.viki.core.base.VoidResultScenario;

public interface LoaderScenario extends VoidResultScenario<RuntimeException> {

	void updateMaxCheckAmount();
}
