package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * <p>Поиск WiFi-принтера.</p>
 *
 */
public interface SearchWiFiPrinterScenario extends UIVoidScenario {
}
