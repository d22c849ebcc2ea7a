/*
 * Agent list type: a UIVoidResultScenario over AvailableAgent that is also a HeadableScenario,
 * with no members of its own.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules.agents;

import ru.vallera.pos.fiscalprinter.agents.AvailableAgent;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface AvailableAgentListScenario extends UIVoidResultScenario<AvailableAgent>, HeadableScenario {
}
