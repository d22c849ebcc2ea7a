/*
 * Joins a UIScenario over BankCardPaymentEntity and Boolean with UnhandledBarcodeEventListener, so
 * one implementation must meet both contracts.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.pos.payments.BankCardPaymentEntity;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.UnhandledBarcodeEventListener;

public interface InternetBankPaymentScenario extends UIScenario<BankCardPaymentEntity, Boolean>,
        UnhandledBarcodeEventListener {

}
