/*
 * EGAIS settings type; a plain UIVoidScenario that adds no members.
 */
package ru.vallera.viki.core.scenarios.settings.alcohol.egais;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface EgaisSettingsScenario extends UIVoidScenario {
}
