/*
 * ESM module settings type: UIVoidScenario, HeadableScenario and finish event listener together,
 * with no own members.
 */
package ru.vallera.viki.core.scenarios.settings.edo;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.FinishEventListener;

public interface EsmModuleSettingsScenario extends UIVoidScenario, HeadableScenario, FinishEventListener {
}
