/*
 * Binds UIVoidResultScenario to ExitReason, so its runWith takes an exit reason.
 */
package ru.vallera.viki.core.scenarios.loader;

import ru.vallera.viki.core.ExitReason;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface CynelinUpdaterScenario extends UIVoidResultScenario<ExitReason> {
}
