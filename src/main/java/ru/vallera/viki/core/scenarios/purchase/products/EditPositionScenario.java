/*
 * Binds UIVoidResultScenario to EditPositionParams, so its runWith takes them.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface EditPositionScenario extends UIVoidResultScenario<EditPositionParams> {
}
