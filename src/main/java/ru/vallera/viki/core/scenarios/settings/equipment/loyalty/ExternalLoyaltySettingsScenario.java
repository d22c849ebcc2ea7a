/*
 * External loyalty settings type: UIVoidScenario, HeadableScenario and refresh listener at once,
 * with no own members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.loyalty;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.RefreshListener;

public interface ExternalLoyaltySettingsScenario extends UIVoidScenario, HeadableScenario, RefreshListener {
}
