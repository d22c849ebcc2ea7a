package ru.vallera.viki.gwt.places.common;

import java.time.LocalTime;

import ru.vallera.viki.gwt.main.Manager;
import ru.cynelin.header.status.StatusItem;

public interface StatusManager extends Manager{
  
  /**
   * These constants are the same StatusTool instances that StatusTools holds, because getTool
   * returns the field built once per enum constant. A reference comparison against either source
   * therefore matches.
   */
  StatusTool WIFI = StatusTools.WIFI.getTool();
  StatusTool SCALES = StatusTools.SCALES.getTool();
  StatusTool CLOUD = StatusTools.CLOUD.getTool();
  StatusTool USB = StatusTools.USB.getTool();
  StatusTool EXCEL = StatusTools.EXCEL.getTool();
  StatusTool DB_IMPORT = StatusTools.DB_IMPORT.getTool();
  StatusTool UPDATE = StatusTools.UPDATE.getTool();
  StatusTool LICENSE = StatusTools.LICENSE.getTool();
  StatusTool ERP = StatusTools.ERP.getTool();

  /**
   * Deletes the passed status from activeStatuses and adds it's icon to the existing statuses.
   * */
  public void removeStatus(StatusItem status);

  /**
   * Adds passed status to the active statuses, replacing at the current event position and starts sequential animation. 
   * */
  public void addStatus(StatusItem status, String... caption);

  public void updateTime(LocalTime time);

  /**
   * Adds passed status to the active statuses, replacing at the current event position and starts sequential animation.
   * The status is removed automatically later.
   * */
  public void addTemporaryStatus(StatusItem status, String... caption);

  /**
   * 
   * Removes the passed statuses from activeStatuses and adds their icons to the existing statuses.
   * */
  public void removeStatuses(StatusItem... statuses);

  public void clearAllStatuses();

  public void setUserName(String name);

}
