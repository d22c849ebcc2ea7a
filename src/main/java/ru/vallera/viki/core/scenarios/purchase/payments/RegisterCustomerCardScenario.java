/*
 * Binds UIVoidResultScenario to AddCustomerParams, so its runWith takes customer parameters.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface RegisterCustomerCardScenario extends UIVoidResultScenario<AddCustomerParams> {
}
