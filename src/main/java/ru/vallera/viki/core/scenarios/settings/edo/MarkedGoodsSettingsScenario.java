/*
 * Marked goods settings type combining UIVoidScenario and HeadableScenario, no members.
 */
package ru.vallera.viki.core.scenarios.settings.edo;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface MarkedGoodsSettingsScenario extends UIVoidScenario, HeadableScenario {
}
