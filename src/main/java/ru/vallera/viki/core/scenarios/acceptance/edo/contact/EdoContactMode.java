/*
 * Mode scenario type that adds no members to ModeScenario.
 */
package ru.vallera.viki.core.scenarios.acceptance.edo.contact;

import ru.vallera.viki.core.base.ModeScenario;

public interface EdoContactMode extends ModeScenario {
}
