/*
 * UI scenario that adds barcodes, driven by BarcodesOperationParam.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface ProductAddBarcodeScenario extends UIVoidResultScenario<BarcodesOperationParam> {
}
