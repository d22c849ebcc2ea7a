/*
 * Binds UIScenario to InputNumberParameter and Long, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.common.input;

import ru.vallera.viki.core.base.UIScenario;

public interface InputNumberScenario extends UIScenario<InputNumberParameter, Long> {
}
