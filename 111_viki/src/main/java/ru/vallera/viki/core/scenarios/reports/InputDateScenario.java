/*
 * Date-entry UI scenario that takes an InputDateParam and produces a LocalDate.
 */
package ru.vallera.viki.core.scenarios.reports;

import java.time.LocalDate;

import ru.vallera.viki.core.base.UIScenario;

public interface InputDateScenario extends UIScenario<InputDateParam, LocalDate> {
}
