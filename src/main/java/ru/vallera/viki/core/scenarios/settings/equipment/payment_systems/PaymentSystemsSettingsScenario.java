/*
 * Payment systems settings type combining UIVoidScenario and HeadableScenario, with no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.payment_systems;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface PaymentSystemsSettingsScenario extends UIVoidScenario, HeadableScenario {
}
