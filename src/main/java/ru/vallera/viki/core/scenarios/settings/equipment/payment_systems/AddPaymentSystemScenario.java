/*
 * A UIScenario with PaymentSystemPlugin as both type arguments, declaring no members of its own.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.payment_systems;

import ru.cynelin.payment_systems.PaymentSystemPlugin;
import ru.vallera.viki.core.base.UIScenario;

public interface AddPaymentSystemScenario extends UIScenario<PaymentSystemPlugin, PaymentSystemPlugin> {
}
