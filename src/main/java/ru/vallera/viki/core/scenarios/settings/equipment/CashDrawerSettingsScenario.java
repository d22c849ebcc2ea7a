/*
 * Cash drawer settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface CashDrawerSettingsScenario extends UIVoidScenario {
}
