package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * <p>Настройки WiFi-принтера.</p>
 *
 */
public interface KktWiFiSettingsScenario extends UIVoidScenario {
}
