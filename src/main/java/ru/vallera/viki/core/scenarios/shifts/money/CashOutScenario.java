/*
 * Cash-out type: a UIVoidResultScenario over String, declaring no members.
 */
package ru.vallera.viki.core.scenarios.shifts.money;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface CashOutScenario extends UIVoidResultScenario<String> {
}
