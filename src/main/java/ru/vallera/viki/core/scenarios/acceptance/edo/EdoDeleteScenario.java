/*
 * UIScenario given an EdoWayBill that yields a Boolean, adding no members.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

import ru.cynelin.edo.EdoWayBill;
import ru.vallera.viki.core.base.UIScenario;

public interface EdoDeleteScenario extends UIScenario<EdoWayBill, Boolean> {
}
