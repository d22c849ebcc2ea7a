/*
 * UI scenario for choosing a legal entity; its parameter is a String.
 */
package ru.vallera.viki.core.scenarios.purchase.legal_entity;

import ru.vallera.viki.core.base.UIVoidResultScenario;

public interface LegalEntitySelectionScenario extends UIVoidResultScenario<String> {

}
