/*
 * UIScenario over Void and Boolean that declares no members.
 */
package ru.vallera.viki.core.scenarios.purchase.payments;

import ru.vallera.viki.core.base.UIScenario;

public interface VoidBankTransactionScenario extends UIScenario<Void, Boolean> {
}
