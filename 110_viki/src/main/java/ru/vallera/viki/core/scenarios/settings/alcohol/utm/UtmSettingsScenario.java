package ru.vallera.viki.core.scenarios.settings.alcohol.utm;

import ru.vallera.viki.core.base.HeadableScenario;
import ru.vallera.viki.core.base.UIVoidScenario;
import ru.vallera.viki.core.events.FinishEventListener;

/**
 * <p>Настройка параметров УТМ.</p>
 *
 */
public interface UtmSettingsScenario extends UIVoidScenario, FinishEventListener, HeadableScenario {
}
