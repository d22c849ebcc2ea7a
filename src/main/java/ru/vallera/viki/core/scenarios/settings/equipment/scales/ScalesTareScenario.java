/*
 * Tare page type combining UIVoidScenario and HeadableScenario, without members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.scales;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;

public interface ScalesTareScenario extends UIVoidScenario, HeadableScenario {
}
