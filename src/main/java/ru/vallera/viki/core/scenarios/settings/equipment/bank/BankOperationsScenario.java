/*
 * A UIVoidResultScenario over BankOperationsParams; declares no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.bank;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface BankOperationsScenario extends UIVoidResultScenario<BankOperationsParams> {
}
