/*
 * Joins UIVoidScenario with UpdateEventListener, so the menu scenario also receives update events.
 */
package ru.vallera.viki.core.scenarios.common.shutdown;

import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.UpdateEventListener;

public interface ShutdownMenuScenario extends UIVoidScenario, UpdateEventListener {
}
