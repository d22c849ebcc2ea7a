/*
 * A UIVoidParametersScenario typed with Boolean; no members of its own.
 */
package ru.vallera.viki.core.scenarios.settings.edo;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface TaxcomRegistrationScenario extends UIVoidParametersScenario<Boolean> {
}
