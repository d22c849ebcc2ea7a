/*
 * Restrictions page type combining UIVoidScenario and HeadableScenario, adding no members.
 */
package ru.vallera.viki.core.scenarios.settings.alcohol.restrictions;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface RestrictionsScenario extends UIVoidScenario, HeadableScenario {
}
