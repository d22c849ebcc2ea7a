package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.viki.core.base.UIVoidResultScenario;

/**
 * <p>Служебный сброс ФН.</p>
 *
 */
public interface FNTechResetScenario extends UIVoidResultScenario<Boolean> {
}
