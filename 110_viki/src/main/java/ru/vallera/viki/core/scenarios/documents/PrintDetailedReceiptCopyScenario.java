/*
 * UI scenario that prints a detailed receipt copy from PrintDetailParams.
 */
package ru.vallera.viki.core.scenarios.documents;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface PrintDetailedReceiptCopyScenario extends UIVoidResultScenario<PrintDetailParams> {

}
