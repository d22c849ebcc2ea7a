/*
 * Extends UIVoidScenario with no type arguments and no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.agent;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface AddAgentToCheckScenario extends UIVoidScenario {
}
