/*
 * Available agents type combining UIVoidScenario and HeadableScenario, adding no members.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules.agents;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface AvailableAgentsScenario extends UIVoidScenario, HeadableScenario {
}
