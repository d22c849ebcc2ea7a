/*
 * Binds UIVoidResultScenario to String, so its runWith takes a string.
 */
package ru.vallera.viki.core.scenarios.purchase.products.errors;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface NotFoundCardScenario extends UIVoidResultScenario<String> {
}
