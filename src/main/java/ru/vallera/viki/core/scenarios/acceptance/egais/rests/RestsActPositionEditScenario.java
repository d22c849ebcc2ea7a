/*
 * UIScenario from RestsPositionEditParams to an EgaisActPositionEditResult, adding no members.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests;

import ru.vallera.viki.core.base.UIScenario;

public interface RestsActPositionEditScenario extends UIScenario<RestsPositionEditParams, EgaisActPositionEditResult> {
}
