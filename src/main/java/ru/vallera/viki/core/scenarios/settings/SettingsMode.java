/*
 * Settings mode type: a ModeScenario with no annotation and no members.
 */
package ru.vallera.viki.core.scenarios.settings;

import ru.vallera.viki.core.base.ModeScenario;

public interface SettingsMode extends ModeScenario {
}
