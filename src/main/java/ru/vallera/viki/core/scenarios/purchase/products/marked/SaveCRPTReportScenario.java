/*
 * Binds UIVoidResultScenario to CRPTReportData, so its runWith takes the report data.
 */
package ru.vallera.viki.core.scenarios.purchase.products.marked;

import ru.cynelin.server.crpt.CRPTReportData;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface SaveCRPTReportScenario extends UIVoidResultScenario<CRPTReportData> {
}
