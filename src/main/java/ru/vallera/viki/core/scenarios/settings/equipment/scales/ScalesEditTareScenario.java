/*
 * A UIVoidResultScenario over an Integer, also a HeadableScenario; declares no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.scales;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface ScalesEditTareScenario extends UIVoidResultScenario<Integer>, HeadableScenario {
}
