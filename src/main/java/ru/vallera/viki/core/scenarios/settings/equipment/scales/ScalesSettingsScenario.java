/*
 * Scales settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.scales;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface ScalesSettingsScenario extends UIVoidScenario {
}
