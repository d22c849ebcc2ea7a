/*
 * FN document printing type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.shifts;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface PrintFNDocumentScenario extends UIVoidScenario {
}
