package ru.vallera.viki.core.events;

import ru.vallera.pos.check.DocumentNumber;
import ru.vallera.viki.core.base.ModeScenario;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface ReceiptBarcodeEventListener {
	void onDocumentNumberBarcode(ModeScenario modeScenario, DocumentNumber documentNumber);
}
