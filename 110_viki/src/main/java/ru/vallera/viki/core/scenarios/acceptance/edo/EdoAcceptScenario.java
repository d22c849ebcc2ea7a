/*
 * UI scenario taking an EDO waybill and returning a Boolean result.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

import ru.vallera.viki.core.base.UIScenario;
import ru.cynelin.edo.EdoWayBill;

public interface EdoAcceptScenario extends UIScenario<EdoWayBill, Boolean> {
}
