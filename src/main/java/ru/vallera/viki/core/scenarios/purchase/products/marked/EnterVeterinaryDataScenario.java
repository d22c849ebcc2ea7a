/*
 * Binds UIScenario to CISInfo and Boolean, adding no members of its own.
 */
package ru.vallera.viki.core.scenarios.purchase.products.marked;

import ru.cynelin.start.server.hub.domain.CISInfo;
import ru.vallera.viki.core.base.UIScenario;

public interface EnterVeterinaryDataScenario extends UIScenario<CISInfo, Boolean> {
}
