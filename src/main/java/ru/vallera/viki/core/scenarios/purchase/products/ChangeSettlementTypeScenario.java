/*
 * Binds UIVoidParametersScenario to SettlementType, the type that its run result carries.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.pos.check.SettlementType;
import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface ChangeSettlementTypeScenario extends UIVoidParametersScenario<SettlementType> {
}
