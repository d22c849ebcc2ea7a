/*
 * Scenario type that declares no members beyond those of UIVoidScenario.
 */
package ru.vallera.viki.core.scenarios.about;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface SaveLogScenario extends UIVoidScenario {
}
