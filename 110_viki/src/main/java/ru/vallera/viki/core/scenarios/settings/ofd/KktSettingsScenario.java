package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.user.VikiRight;

/**
 * <p>Настройки ККТ.</p>
 *
 */
@RequiredRights(VikiRight.SETTINGS)
public interface KktSettingsScenario extends UIVoidScenario {
}
