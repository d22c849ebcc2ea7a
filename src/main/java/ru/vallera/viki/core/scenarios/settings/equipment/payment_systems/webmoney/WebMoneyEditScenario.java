/*
 * WebMoney editor type: a UIVoidResultScenario over WebMoney, adding no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.webmoney;

import ru.cynelin.internet.WebMoney;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface WebMoneyEditScenario extends UIVoidResultScenario<WebMoney> {
}
