/*
 * UIVoidResultScenario typed on a Throwable, declaring nothing further.
 */
package ru.vallera.viki.core.scenarios.common;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface PanicScenario extends UIVoidResultScenario<Throwable> {
}
