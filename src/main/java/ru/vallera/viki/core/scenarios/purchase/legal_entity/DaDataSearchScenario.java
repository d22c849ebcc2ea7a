/*
 * Binds UIScenario to DaDataSearchParam and LegalEntity, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.legal_entity;

import ru.vallera.pos.check.LegalEntity;
import ru.vallera.viki.core.base.UIScenario;

public interface DaDataSearchScenario extends UIScenario<DaDataSearchParam, LegalEntity> {
}
