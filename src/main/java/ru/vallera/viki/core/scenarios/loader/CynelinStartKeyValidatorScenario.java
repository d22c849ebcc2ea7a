/*
 * Binds UIVoidParametersScenario to Boolean, the type that its run result carries.
 */
package ru.vallera.viki.core.scenarios.loader;

import ru.vallera.viki.core.base.UIVoidParametersScenario;

public interface CynelinStartKeyValidatorScenario extends UIVoidParametersScenario<Boolean> {
}
