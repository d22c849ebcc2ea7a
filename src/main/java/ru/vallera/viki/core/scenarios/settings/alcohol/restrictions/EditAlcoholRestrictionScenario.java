/*
 * Restriction editor type: a UIScenario with VikiSaleRestriction as both type arguments, nothing
 * more.
 */
package ru.vallera.viki.core.scenarios.settings.alcohol.restrictions;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.settings.VikiSaleRestriction;

public interface EditAlcoholRestrictionScenario extends UIScenario<VikiSaleRestriction, VikiSaleRestriction> {
}
