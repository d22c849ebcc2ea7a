package ru.vallera.viki.core.scenarios.settings.update;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * Интерфейс сценария настроек обновления
 */

public interface UpdateSettingsScenario extends UIVoidScenario {
}
