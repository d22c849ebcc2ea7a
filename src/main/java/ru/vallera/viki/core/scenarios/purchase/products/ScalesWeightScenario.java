/*
 * Binds UIScenario to InputWeightParams and WeightResult and also listens for scales events.
 */
package ru.vallera.viki.core.scenarios.purchase.products;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.core.events.ScalesEventListener;

public interface ScalesWeightScenario extends UIScenario<InputWeightParams, WeightResult>, ScalesEventListener {
}
