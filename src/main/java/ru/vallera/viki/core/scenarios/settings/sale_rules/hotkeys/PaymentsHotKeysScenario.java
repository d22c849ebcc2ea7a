/*
 * Payment hot keys type combining UIVoidScenario and HeadableScenario, without members.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules.hotkeys;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface PaymentsHotKeysScenario extends UIVoidScenario, HeadableScenario {
}
