/*
 * Ethernet settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.network;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface EthernetNetworkSettingsScenario extends UIVoidScenario {
}
