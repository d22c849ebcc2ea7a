/*
 * Binds UIVoidResultScenario to DeferParams, so its runWith takes the purchase and its return
 * mode.
 */
package ru.vallera.viki.core.scenarios.purchase.defer;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface MakeDeferScenario extends UIVoidResultScenario<DeferParams> {
}
