/*
 * A ModeScenario that also listens for product creation events and for purchase events, adding no
 * members.
 */
package ru.vallera.viki.core.scenarios.purchase.packaging;

import ru.vallera.viki.core.base.ModeScenario;
import ru.vallera.viki.core.events.CreateProductEventListener;
import ru.vallera.viki.core.events.PurchaseListener;

public interface PackagingMode extends ModeScenario, CreateProductEventListener, PurchaseListener {
}
