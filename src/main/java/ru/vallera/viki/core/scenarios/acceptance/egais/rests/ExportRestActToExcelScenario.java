/*
 * UIVoidResultScenario typed on a map from String keys to EgaisRestsAct values, adding nothing
 * further.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais.rests;

import java.util.Map;
import ru.vallera.pos.egais.rests.EgaisRestsAct;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface ExportRestActToExcelScenario extends UIVoidResultScenario<Map<String, EgaisRestsAct>> {
}
