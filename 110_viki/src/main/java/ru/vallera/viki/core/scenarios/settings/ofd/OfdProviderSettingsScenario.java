package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.pos.ofd.OfdProvider;
import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.user.VikiRight;

/**
 * <p>Выбор провайдера ОФД.</p>
 *
 */
@RequiredRights(VikiRight.SETTINGS)
public interface OfdProviderSettingsScenario extends UIScenario<OfdProvider, OfdProvider> {
}
