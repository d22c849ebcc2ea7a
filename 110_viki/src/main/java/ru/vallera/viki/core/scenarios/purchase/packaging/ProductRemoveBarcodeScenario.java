/*
 * UI scenario that removes barcodes, driven by BarcodesOperationParam.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface ProductRemoveBarcodeScenario extends UIVoidResultScenario<BarcodesOperationParam> {
}
