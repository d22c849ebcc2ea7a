/*
 * A UIScenario typed with SelectTaxScenarioParameter and Tax, declaring no members.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules;

import ru.cynelin.start.catalog.Tax;
import ru.vallera.viki.core.base.UIScenario;

public interface SelectTaxScenario extends UIScenario<SelectTaxScenarioParameter, Tax> {
}
