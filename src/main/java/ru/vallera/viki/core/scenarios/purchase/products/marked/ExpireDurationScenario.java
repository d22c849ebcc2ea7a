/*
 * Binds UIVoidParametersScenario to Integer, the type that its run result carries.
 */
package ru.vallera.viki.core.scenarios.purchase.products.marked;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface ExpireDurationScenario extends UIVoidParametersScenario<Integer> {
}
