/*
 * UIScenario from RestsSplitParams to a Boolean, adding no members.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests.writeoff;

import ru.vallera.viki.core.base.UIScenario;

public interface RestsSplitScenario extends UIScenario<RestsSplitParams, Boolean> {
}
