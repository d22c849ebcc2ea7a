/*
 * Settings reset type; a plain UIVoidScenario that declares no members.
 */
package ru.vallera.viki.core.scenarios.settings.kkt;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface SettingsResetScenario extends UIVoidScenario {
}
