/*
 * Packaging settings type combining UIVoidScenario and HeadableScenario, with no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.packaging;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface PackagingSettingsScenario extends UIVoidScenario, HeadableScenario {
}
