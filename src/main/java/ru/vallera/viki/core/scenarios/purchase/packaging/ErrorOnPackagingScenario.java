/*
 * Binds UIVoidResultScenario to Exception, so its runWith takes the error.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface ErrorOnPackagingScenario extends UIVoidResultScenario<Exception> {
}
