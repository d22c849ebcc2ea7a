/*
 * UIVoidResultScenario typed on an Optional StatusFP, so the status it carries may be empty.
 */
package ru.vallera.viki.core.scenarios.common;

import java.util.Optional;
import ru.vallera.pos.fiscalprinter.datastruct.state.StatusFP;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface FiscalPrinterNotAvailableScenario extends UIVoidResultScenario<Optional<StatusFP>> {
}
