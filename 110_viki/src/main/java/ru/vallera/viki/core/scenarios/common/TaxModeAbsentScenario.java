/*
 * UI scenario whose parameter is a TaxMode; it declares no members.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface TaxModeAbsentScenario extends UIVoidResultScenario<TaxMode> {
}
