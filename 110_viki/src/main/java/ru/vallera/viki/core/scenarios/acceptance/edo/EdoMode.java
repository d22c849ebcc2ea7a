package ru.vallera.viki.core.scenarios.acceptance.edo;

import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.scenarios.acceptance.AcceptanceMode;
import ru.vallera.viki.user.VikiRight;
import ru.cynelin.edo.EdoWayBill;

/**
 * Сценарий управления режимом ЭДО.
 */
@RequiredRights(VikiRight.EDO_ACCEPTANCE)
public interface EdoMode extends AcceptanceMode<EdoWayBill> {

}
