/*
 * Change log type combining UIVoidScenario and HeadableScenario, with no members.
 */
package ru.vallera.viki.core.scenarios.settings.update;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface ChangeLogScenario extends UIVoidScenario, HeadableScenario {
}
