/*
 * Date and time settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.date;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface DateTimeSettingsScenario extends UIVoidScenario {
}
