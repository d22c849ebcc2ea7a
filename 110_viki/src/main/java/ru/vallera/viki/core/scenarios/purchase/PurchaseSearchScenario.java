/*
 * UI scenario with a PurchaseEntity as parameter, used for purchase search.
 */
package ru.vallera.viki.core.scenarios.purchase;

import ru.vallera.pos.check.PurchaseEntity;
import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface PurchaseSearchScenario extends UIVoidParametersScenario<PurchaseEntity> {

}
