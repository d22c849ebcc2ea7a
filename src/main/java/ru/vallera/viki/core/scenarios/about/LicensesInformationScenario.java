/*
 * Scenario type joining UIVoidScenario and HeadableScenario, with no members of its own.
 */
package ru.vallera.viki.core.scenarios.about;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface LicensesInformationScenario extends UIVoidScenario, HeadableScenario {
}
