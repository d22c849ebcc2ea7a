/*
 * Maps each status kind to one StatusTool, built once per constant from the constant's ordinal and
 * its icon skins; StatusManager exposes these tools as constants.
 */
package ru.vallera.viki.gwt.places.common;

import ru.vallera.viki.gwt.core.client.dto.IconSkin;
import ru.vallera.viki.gwt.core.client.dto.UISkins;

public enum StatusTools {
  
  EXCEL(UISkins.STATUS_EXCEL_IMPORT),
  DB_IMPORT(UISkins.STATUS_DB_IMPORT),
  SCALES(UISkins.STATUS_SCALES_OFFLINE),
  USB(UISkins.STATUS_HAS_USB_STORAGE),
  CLOUD(UISkins.STATUS_CLOUD_CONNECTED, UISkins.STATUS_CLOUD_DISCONNECTED, UISkins.STATUS_CLOUD_SYNC),
  WIFI(UISkins.STATUS_WIFI_CONNECTED, UISkins.STATUS_WIFI_DISCONNECTED, UISkins.STATUS_WIFI_ERROR),
  UPDATE(UISkins.STATUS_UPDATE),
  LICENSE(UISkins.LICENSE),
  ERP(UISkins.STATUS_ERP_CONNECTED, UISkins.STATUS_ERP_DISCONNECTED, UISkins.STATUS_ERP_INCOMING, UISkins.STATUS_ERP_OUTGOING)
  ;

  private final StatusTool tool;
  
  /**
   * The ordinal follows declaration order, so reordering the constants changes the number each
   * StatusTool gets.
   */
  private StatusTools(IconSkin... icons){
    tool = new StatusTool(ordinal(), icons);
  }

  public StatusTool getTool() {
    return tool;
  }
  
}
