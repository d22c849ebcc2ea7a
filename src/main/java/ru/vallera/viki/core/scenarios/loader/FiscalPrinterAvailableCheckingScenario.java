/*
 * Extends UIVoidScenario with no type arguments and no members of its own.
 */
package ru.vallera.viki.core.scenarios.loader;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface FiscalPrinterAvailableCheckingScenario extends UIVoidScenario {
}
