/*
 * UTM network settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.alcohol.utm;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface UtmNetworkSettingsScenario extends UIVoidScenario {
}
