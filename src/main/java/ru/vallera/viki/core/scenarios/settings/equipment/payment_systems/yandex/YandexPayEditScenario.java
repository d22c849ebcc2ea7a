/*
 * YandexPay editor type: a UIVoidResultScenario over YandexPaySBP, adding no members.
 */
package ru.vallera.viki.core.scenarios.settings.equipment.payment_systems.yandex;

import ru.cynelin.yandex.YandexPaySBP;
import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface YandexPayEditScenario extends UIVoidResultScenario<YandexPaySBP> {
}
