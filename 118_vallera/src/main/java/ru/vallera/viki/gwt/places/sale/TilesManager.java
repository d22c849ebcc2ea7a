/*
 * Tile grid contract: tiles come keyed by group number, with a current or selected group, and can
 * be replaced whole, per group or one at a time; listeners receive tile events, tile clears and
 * long presses.
 */
package ru.vallera.viki.gwt.places.sale;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import ru.vallera.viki.gwt.core.client.dto.Tile;
import ru.vallera.viki.gwt.main.Manager;

public interface TilesManager extends Manager{
  
  void setInitialTiles(Map<Integer, List<Tile>> tiles, int currentGroup);

  public void updateTile(Tile tile);
  
  public void updateTilesGroup(int group, List<Tile> tiles);

  void updateTiles(Map<Integer, List<Tile>> tiles, int selectedGroup);

  
  void setTileEventListener(Consumer<Tile> tileEventListener);
  void setTileClearListener(Consumer<Tile> tileClearListener);
  
  void setLongPressHandler(Runnable longPressHandler);


}
