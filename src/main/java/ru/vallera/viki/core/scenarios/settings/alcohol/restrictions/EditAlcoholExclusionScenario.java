/*
 * Exclusion editor type: a UIScenario with VikiSaleRestriction as both type arguments, also a
 * HeadableScenario and a listener for delete and finish events; it declares no members.
 */
package ru.vallera.viki.core.scenarios.settings.alcohol.restrictions;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.DeleteEventListener;
import ru.vallera.viki.core.events.FinishEventListener;
import ru.vallera.viki.settings.VikiSaleRestriction;

public interface EditAlcoholExclusionScenario extends UIScenario<VikiSaleRestriction, VikiSaleRestriction>, HeadableScenario, DeleteEventListener, FinishEventListener {
}
