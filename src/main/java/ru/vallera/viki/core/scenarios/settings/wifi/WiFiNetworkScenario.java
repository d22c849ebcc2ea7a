/*
 * A UIScenario typed with WiFiScenarioParams and Boolean; no own members.
 */
package ru.vallera.viki.core.scenarios.settings.wifi;

import ru.vallera.viki.core.base.UIScenario;

public interface WiFiNetworkScenario extends UIScenario<WiFiScenarioParams, Boolean> {
}
