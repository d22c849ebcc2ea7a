/*
 * A UIVoidResultScenario over MakeOrderParams that declares no members.
 */
package ru.vallera.viki.core.scenarios.shifts;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface MakeOrderScenario extends UIVoidResultScenario<MakeOrderParams> {
}
