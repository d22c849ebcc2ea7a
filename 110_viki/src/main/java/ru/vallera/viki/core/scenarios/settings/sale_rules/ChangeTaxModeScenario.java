package ru.vallera.viki.core.scenarios.settings.sale_rules;

import ru.vallera.pos.fiscalprinter.TaxMode;
import ru.vallera.viki.core.base.UIScenario;

/**
 * Интерфейс сценария, который показывает диалог выбора нового режима работы с налогами в зависимости от заданного ему
 * значения.
 */

public interface ChangeTaxModeScenario extends UIScenario<Boolean, TaxMode> {
}
