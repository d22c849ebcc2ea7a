package ru.vallera.viki.core.scenarios.settings.ofd;

import java.util.Set;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.viki.core.base.UIScenario;

/**
 * <p>Редактирование систем налогообложения.</p>
 *
 */
public interface FNTaxModeEditScenario extends UIScenario<Set<TaxMode>, Set<TaxMode>> {
}
