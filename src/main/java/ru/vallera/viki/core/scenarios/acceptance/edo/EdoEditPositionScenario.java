/*
 * UIScenario from EditEdoPositionParams to EditPositionResult, declaring nothing further.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

import ru.vallera.viki.core.base.UIScenario;

public interface EdoEditPositionScenario extends UIScenario<EditEdoPositionParams, EditPositionResult> {
}
