/*
 * Extends UIVoidScenario with no type arguments and no members of its own.
 */
package ru.vallera.viki.core.scenarios.common.shutdown;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface ShutdownRecoveryScenario extends UIVoidScenario {
}
