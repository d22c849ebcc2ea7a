/*
 * Marks a scenario type that adds nothing to UIVoidScenario's own contract.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface SelectGoodsAttributeScenario extends UIVoidScenario {
}
