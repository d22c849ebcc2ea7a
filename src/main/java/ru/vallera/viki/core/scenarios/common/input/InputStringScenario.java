/*
 * Binds UIScenario to InputStringParam and String, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.common.input;

import ru.vallera.viki.core.base.UIScenario;

public interface InputStringScenario extends UIScenario<InputStringParam, String> {
}
