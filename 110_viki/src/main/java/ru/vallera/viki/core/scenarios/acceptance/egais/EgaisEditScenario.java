/*
 * EGAIS editing sub-mode that also receives valid barcodes, excise barcodes and unhandled-barcode
 * events.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais;

import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;

public interface EgaisEditScenario extends EgaisSubModeScenario, ValidBarcodeEventListener, ExciseEventListener, UnhandledBarcodeEventListener {}
