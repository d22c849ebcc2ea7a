package ru.vallera.viki.core.scenarios.settings.kkt;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.user.VikiRight;

/**
 * Fiscal printer (KKT) settings page.
 */
@RequiredRights(VikiRight.SETTINGS)
public interface KktSettingsScenario extends UIVoidScenario {
}
