/*
 * AcceptanceMode over EgaisWayBill documents, marked by RequiredRights as needing the
 * EGAIS_ACCEPTANCE right.
 */
package ru.vallera.viki.core.scenarios.acceptance.egais;

import ru.vallera.pos.egais.EgaisWayBill;
import ru.vallera.viki.core.annotations.RequiredRights;
import ru.vallera.viki.core.scenarios.acceptance.AcceptanceMode;
import ru.vallera.viki.user.VikiRight;

@RequiredRights(VikiRight.EGAIS_ACCEPTANCE)
public interface EgaisMode extends AcceptanceMode<EgaisWayBill> {
}
