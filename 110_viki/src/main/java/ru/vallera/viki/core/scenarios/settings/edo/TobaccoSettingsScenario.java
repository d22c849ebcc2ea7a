package ru.vallera.viki.core.scenarios.settings.edo;

import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.scenarios.about.CommonSettingsScenario;

/**
 * <p>Настройка маркировки табака.</p>
 *
 */
public interface TobaccoSettingsScenario extends UIVoidScenario, CommonSettingsScenario {
}
