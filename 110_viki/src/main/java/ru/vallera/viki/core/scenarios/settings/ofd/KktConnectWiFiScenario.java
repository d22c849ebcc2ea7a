package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * <p>Подключение ККТ по WiFi.</p>
 *
 */
public interface KktConnectWiFiScenario extends UIVoidScenario {
}
