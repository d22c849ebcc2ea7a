package ru.vallera.viki.core.scenarios.acceptance.egais.rests.inventory;

import ru.vallera.viki.core.base.ResumeScenario;
import ru.vallera.viki.core.base.UIVoidParametersScenario;

/**
 * Сценарий инвентаризации ЕГАИС остатков
 */
public interface RestsInventoryScenario extends UIVoidParametersScenario<Boolean>, ResumeScenario {

}
