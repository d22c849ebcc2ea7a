/*
 * A UIScenario with ExternalLoyaltyPlugin as both type arguments, declaring nothing more.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.loyalty;

import ru.cynelin.loyalty.ExternalLoyaltyPlugin;
import ru.vallera.viki.core.base.UIScenario;

public interface SelectExternalLoyaltyScenario extends UIScenario<ExternalLoyaltyPlugin, ExternalLoyaltyPlugin> {
}
