/*
 * Scenario type that declares nothing beyond UIVoidScenario.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface DeveloperToolsMenuScenario extends UIVoidScenario {
}
