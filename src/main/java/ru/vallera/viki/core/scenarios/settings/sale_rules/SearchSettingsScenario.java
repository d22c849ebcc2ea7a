/*
 * Search settings type: UIVoidScenario, HeadableScenario and finish event listener in one,
 * declaring no members itself.
 */
package ru.vallera.viki.core.scenarios.settings.sale_rules;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.FinishEventListener;

public interface SearchSettingsScenario extends UIVoidScenario, HeadableScenario, FinishEventListener {
}
