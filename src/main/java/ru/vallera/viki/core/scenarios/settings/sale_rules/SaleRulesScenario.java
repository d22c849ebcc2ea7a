/*
 * Sale rules type; a plain UIVoidScenario that declares no members.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface SaleRulesScenario extends UIVoidScenario {
}
