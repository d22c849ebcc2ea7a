/*
 * UI scenario editing a BaseTile and returning an EditTileResult.
 */
package ru.vallera.viki.core.scenarios.catalog;

import ru.vallera.viki.core.base.UIScenario;
import ru.vallera.viki.gwt.core.client.dto.BaseTile;

public interface EditTileScenario extends UIScenario<BaseTile, EditTileResult> {
}
