/*
 * A VoidResultScenario over Boolean, with no UI base and no members.
 */
package ru.vallera.viki.core.scenarios.shifts;

import ru.vallera.viki.core.base.VoidResultScenario;

public interface PrintCopiesScenario extends VoidResultScenario<Boolean> {
}
