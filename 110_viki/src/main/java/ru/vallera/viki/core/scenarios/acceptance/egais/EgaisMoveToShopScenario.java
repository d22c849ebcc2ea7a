/*
 * EGAIS sub-mode UI scenario that takes a waybill, returns a rests act, listens for refresh and
 * belongs to EgaisMode.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais;

import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.base.SubModeScenario;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.RefreshListener;

public interface EgaisMoveToShopScenario extends UIScenario<EgaisWayBill, EgaisRestsAct>,
RefreshListener, SubModeScenario<EgaisMode> {
}
