package ru.vallera.viki.core.scenarios.settings.equipment;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.user.VikiRight;

/**
 * <p>Конфигурация сканера.</p>
 *
 */
@RequiredRights(VikiRight.SETTINGS)
public interface ScannerSettingsScenario extends UIVoidScenario, CommonSettingsScenario {
}
