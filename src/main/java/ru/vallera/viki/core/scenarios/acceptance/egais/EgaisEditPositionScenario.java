/*
 * UIScenario from EditPositionParams to EditPositionResult that also receives the excise,
 * unhandled-barcode and valid-barcode callbacks declared by those listener interfaces.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.ExciseEventListener;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;
import ru.vallera.viki.core.events.ValidBarcodeEventListener;

public interface EgaisEditPositionScenario extends UIScenario<EditPositionParams, EditPositionResult>, ExciseEventListener, UnhandledBarcodeEventListener, ValidBarcodeEventListener {
}
