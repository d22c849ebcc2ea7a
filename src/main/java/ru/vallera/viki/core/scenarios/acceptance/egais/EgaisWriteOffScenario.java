/*
 * UIScenario given an EgaisWayBill that yields a Boolean, with no extra members.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais;

import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.viki.core.base.UIScenario;

public interface EgaisWriteOffScenario extends UIScenario<EgaisWayBill, Boolean> {
}
