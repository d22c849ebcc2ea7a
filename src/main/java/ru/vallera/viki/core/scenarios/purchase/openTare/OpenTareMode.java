/*
 * A ModeScenario that also listens for purchase events, adding no members.
 */
package ru.vallera.viki.core.scenarios.purchase.openTare;

import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.PurchaseListener;

public interface OpenTareMode extends ModeScenario, PurchaseListener {
}
