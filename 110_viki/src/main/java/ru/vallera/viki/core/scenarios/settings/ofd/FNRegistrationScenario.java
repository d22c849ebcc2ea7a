package ru.vallera.viki.core.scenarios.settings.ofd;

import ru.vallera.pos.fiscalprinter.RegistrationData;
import ru.vallera.viki.core.base.UIScenario;

/**
 * <p>Формирование настроек отчета регистрации ФН.</p>
 *
 */
public interface FNRegistrationScenario extends UIScenario<RegistrationData, Boolean> {
}
