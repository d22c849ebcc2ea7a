/*
 * UI scenario with no parameters for the Kabinet connection wizard.
 */
package ru.vallera.viki.core.scenarios.loader.first;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface ConnectToKabinetWizardScenario extends UIVoidScenario {}
