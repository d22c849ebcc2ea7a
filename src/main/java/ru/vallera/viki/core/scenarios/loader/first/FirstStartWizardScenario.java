/*
 * Extends UIVoidScenario with no type arguments and no members of its own.
 */
package ru.vallera.viki.core.scenarios.loader.first;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface FirstStartWizardScenario extends UIVoidScenario {
}
