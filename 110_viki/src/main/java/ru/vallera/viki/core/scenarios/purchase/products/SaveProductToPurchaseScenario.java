package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.viki.core.base.VoidResultScenario;

/**
 * Сценарий сохранения продажи товара в документ продажи (Добавление в покупку)
 */
public interface SaveProductToPurchaseScenario extends VoidResultScenario<ProductToPurchaseParams> {

}
