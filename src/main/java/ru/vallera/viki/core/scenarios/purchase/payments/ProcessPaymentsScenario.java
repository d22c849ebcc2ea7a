/*
 * Binds UIScenario to AddPaymentParams and Boolean, adding no members.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.viki.core.base.UIScenario;

public interface ProcessPaymentsScenario extends UIScenario<AddPaymentParams, Boolean> {
}
