/*
 * External purchases settings type; a plain UIVoidScenario with no members.
 */
package ru.vallera.viki.core.scenarios.settings.external_purchases;

import ru.vallera.viki.core.base.UIVoidScenario;

public interface ExternalPurchasesSettingsScenario extends UIVoidScenario {
}
