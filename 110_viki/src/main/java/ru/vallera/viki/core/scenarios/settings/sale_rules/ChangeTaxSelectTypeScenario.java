package ru.vallera.viki.core.scenarios.settings.sale_rules;

import ru.vallera.pos.fiscalprinter.TaxModeSelectType;
import ru.vallera.viki.core.base.UIVoidParametersScenario;

/**
 * Интерфейс сценария, который вызывает диалог выбора типа изменения процента ставки и прочих параметров налогов
 */

public interface ChangeTaxSelectTypeScenario extends UIVoidParametersScenario<TaxModeSelectType> {
}
