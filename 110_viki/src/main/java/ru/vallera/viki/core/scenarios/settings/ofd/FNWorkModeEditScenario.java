package ru.vallera.viki.core.scenarios.settings.ofd;

import java.util.Set;

import ru.vallera.pos.fiscalprinter.WorkMode;
import ru.vallera.viki.core.base.UIScenario;

/**
 * <p>Редактирование режимов работы ФН.</p>
 *
 */
public interface FNWorkModeEditScenario extends UIScenario<WorkModeParameter, Set<WorkMode>> {
}
