package ru.vallera.viki.core.events;

import java.util.Map;
import ru.vallera.pos.payments.PaymentExtDataKey;

/**
 * Event callback that EventManager delivers to the current scenario.
 */
public interface PaymentSystemBarcodeListener {
	void eventPaymentSystemBarcode(String bankId, Map<PaymentExtDataKey, String> barcodeData);
}
