/*
 * A UIVoidParametersScenario typed with String; adds no members.
 */
package ru.vallera.viki.core.scenarios.settings.edo;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface GetEdoOwnIdScenario extends UIVoidParametersScenario<String> {
}
