/*
 * Combines UIVoidScenario with a header from HeadableScenario and handling of the refresh event
 * from RefreshListener.
 */
package ru.vallera.viki.core.scenarios.about;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.RefreshListener;

public interface AboutFRScenario extends UIVoidScenario, HeadableScenario, RefreshListener {
}
