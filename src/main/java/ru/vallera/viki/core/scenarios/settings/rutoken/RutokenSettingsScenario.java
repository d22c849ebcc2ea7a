/*
 * Rutoken settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.rutoken;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface RutokenSettingsScenario extends UIVoidScenario {
}
