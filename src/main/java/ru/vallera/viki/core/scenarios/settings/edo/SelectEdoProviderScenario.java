/*
 * A UIVoidParametersScenario typed with EdoPlugin, declaring no members of its own.
 */
package ru.vallera.viki.core.scenarios.settings.edo;

import ru.cynelin.edo.EdoPlugin;
import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface SelectEdoProviderScenario extends UIVoidParametersScenario<EdoPlugin> {
}
