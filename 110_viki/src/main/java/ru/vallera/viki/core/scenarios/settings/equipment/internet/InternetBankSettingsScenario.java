package ru.vallera.viki.core.scenarios.settings.equipment.internet;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;
import ru.vallera.viki.user.VikiRight;

/**
 * <p>Настройка интернет-банков.</p>
 *
 */
@RequiredRights(VikiRight.SETTINGS)
public interface InternetBankSettingsScenario extends UIVoidScenario, CommonSettingsScenario {
}
