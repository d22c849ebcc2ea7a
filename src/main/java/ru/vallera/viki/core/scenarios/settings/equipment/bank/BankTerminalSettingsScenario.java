/*
 * Bank terminal settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.bank;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface BankTerminalSettingsScenario extends UIVoidScenario {
}
