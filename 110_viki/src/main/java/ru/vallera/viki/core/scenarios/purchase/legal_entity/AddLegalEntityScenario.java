package ru.vallera.viki.core.scenarios.purchase.legal_entity;

import ru.vallera.pos.check.LegalEntity;
import ru.vallera.viki.core.base.UIVoidParametersScenario;

// CHECKSTYLE:OFF
public interface AddLegalEntityScenario extends UIVoidParametersScenario<LegalEntity> {

}
// CHECKSTYLE:ON
