/*
 * Kabinet settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.viki_server;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface KabinetSettingsScenario extends UIVoidScenario {
}
