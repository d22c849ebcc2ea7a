/*
 * UIVoidResultScenario typed on an EdoWayBill, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

import ru.cynelin.edo.EdoWayBill;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface SaveWaybillsErrorsScenario extends UIVoidResultScenario<EdoWayBill> {
}
