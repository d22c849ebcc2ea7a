/*
 * Binds UIVoidParametersScenario to Boolean, the type that its run result carries.
 */
package ru.vallera.viki.core.scenarios.purchase.products.restrictions;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface CloseShiftToSwitchTaxScenario extends UIVoidParametersScenario<Boolean> {
}
