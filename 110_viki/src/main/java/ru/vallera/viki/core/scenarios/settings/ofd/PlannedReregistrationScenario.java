package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.base.UIVoidScenario;

/**
 * <p>Пошаговая плановая перерегистрация ККТ.</p>
 *
 */
public interface PlannedReregistrationScenario extends UIVoidScenario {
}
