/*
 * Binds UIVoidParametersScenario to SelectResult, so its run result carries SELECT or DELETE.
 */
package ru.vallera.viki.core.scenarios.purchase.agent;

import ru.vallera.viki.core.base.UIVoidParametersScenario;
import ru.vallera.viki.core.scenarios.purchase.SelectResult;

public interface AgentSelectionScenario extends UIVoidParametersScenario<SelectResult> {
}
