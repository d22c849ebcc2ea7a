/*
 * Shift management mode, annotated as requiring the SHIFTS right; a ModeScenario with no members.
 */
package ru.vallera.viki.core.scenarios.shifts;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.user.VikiRight;

@RequiredRights(VikiRight.SHIFTS)
public interface ShiftManagementMode extends ModeScenario {
}
