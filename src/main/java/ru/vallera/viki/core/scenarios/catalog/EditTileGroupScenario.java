/*
 * UIVoidResultScenario typed on a TileGroupServerAction, with no members of its own.
 */
package ru.vallera.viki.core.scenarios.catalog;

import ru.vallera.viki.core.base.UIVoidResultScenario;
import ru.vallera.viki.gwt.entities.header.TileGroupServerAction;

public interface EditTileGroupScenario extends UIVoidResultScenario<TileGroupServerAction> {
}
