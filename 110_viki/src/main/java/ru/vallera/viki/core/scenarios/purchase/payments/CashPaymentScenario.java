/*
 * Scenario over AddPaymentParams and Boolean with an empty body.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.viki.core.base.Scenario;

public interface CashPaymentScenario extends Scenario<AddPaymentParams, Boolean> {

}
