package ru.vallera.viki.core.scenarios.settings.wifi;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.user.VikiRight;

/**
 * Интерфейс сценария который производит отображение настроек Wi-Fi и подключения к сети
 */
@RequiredRights(VikiRight.SETTINGS)
public interface WiFiSettingsScenario extends UIVoidScenario {
}
