/*
 * UIVoidResultScenario typed on the raw Scenario type, with no members.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.Scenario;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface MainMenuScenario extends UIVoidResultScenario<Scenario> {
}
