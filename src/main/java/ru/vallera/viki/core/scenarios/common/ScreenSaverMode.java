/*
 * Mode scenario type with no members beyond ModeScenario.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.ModeScenario;

public interface ScreenSaverMode extends ModeScenario {
}
