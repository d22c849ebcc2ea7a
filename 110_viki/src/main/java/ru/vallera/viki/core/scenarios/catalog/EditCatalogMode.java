package ru.vallera.viki.core.scenarios.catalog;

import ru.vallera.viki.core.base.ModeScenario;

/**
 * Сценарий управления режимом редактирования ТОВАРНОГО справочника.
 */
public interface EditCatalogMode extends ModeScenario {

}
