/*
 * Editing sub-mode of EDO acceptance, adding nothing to EdoSubModeScenario.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo;

public interface EdoEditScenario extends EdoSubModeScenario {

}
