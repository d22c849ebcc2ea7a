/*
 * NewPay accounts type: a UIVoidResultScenario over NewPaySBP that is also a HeadableScenario; no
 * own members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.newpay;

import ru.cynelin.newpay.NewPaySBP;
import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface NewPayManageAccountsScenario extends UIVoidResultScenario<NewPaySBP>, HeadableScenario {
}
