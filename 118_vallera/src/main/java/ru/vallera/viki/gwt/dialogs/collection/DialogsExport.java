/*
 * Builds SimpleDialogEntity dialogs for export outcomes: errors, USB or e-mail delivery choices,
 * saved-file confirmations and empty-product alerts. Each static factory fills a SimpleDialogInfo
 * and attaches DialogServerAction buttons bound to the caller's Runnables, keeping no state
 * between calls. The getErrorDialog overloads and the two file-not-saved alerts delegate to shared
 * builders.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

public class DialogsExport {
  /**
   * Passes a null title, which the other overload treats as blank, so message becomes the
   * information text.
   */
  public static SimpleDialogEntity getErrorDialog(String message, Runnable onClose) {
    return getErrorDialog(null, message, onClose);
  }

  public static SimpleDialogEntity getErrorDialog(String title, String message, Runnable onClose) {
    SimpleDialogInfo info = new SimpleDialogInfo();

    // StringUtils.isBlank treats null, empty and whitespace-only titles alike. For example, title
    // " " shows message as information, while title "Export" shows a caption plus message as
    // description.
    if(StringUtils.isBlank(title)) {
      info.setInformation(message);
    } else {
      info.setCaption(title);
      info.setDescription(message);
    }

    return new SimpleDialogEntity(info)
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
  }

  /**
   * The title is used as given, with no blank check. The blue right Save runs onSave and the left
   * Cancel runs onCancel.
   */
  public static SimpleDialogEntity getErrorDialogComplete(String title, String message, Runnable onCancel, Runnable onSave) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setCaption(title)
        .setDescription(message)
        .setStyle(DialogStyle.WARNING))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Save")).setSkin(UISkins.BUTTON_BLUE), onSave));
  }

  /**
   * The only button, GotIt, runs the onRepeat callback.
   */
  public static SimpleDialogEntity alertNotMovedToUSB(Runnable onRepeat) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.USB_STORAGE_WHITE)
        .setCaption(V.L("Export.UnableToSaveOnUSB")))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onRepeat));
  }

  /**
   * Success dialog: left ToUSB runs onToUSB, and the blue right Thanks runs onClose.
   */
  public static SimpleDialogEntity getCompleteUSBDialog(String title, String description, Runnable onToUSB, Runnable onClose) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.SUCCESSFUL)
        .setImage(DialogImage.OK)
        .setCaption(title)
        .setDescription(description))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Export.ToUSB")), onToUSB))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE), onClose));
  }

  /**
   * E-mail is always the left button. The right button and the close action depend on onToUSB.
   */
  public static SimpleDialogEntity getCompleteUSBOrEmailDialog(String title, String description, Runnable onToUSB, Runnable onToEmail, Runnable onClose) {
    SimpleDialogEntity entity = new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.SUCCESSFUL)
        .setImage(DialogImage.OK)
        .setCaption(title)
        .setDescription(description));
    // With a USB callback, the blue right button exports to USB and onClose moves to a separate
    // close action. A null onToUSB gives no close action and a blue GotIt button running onClose
    // instead.
    if (onToUSB != null) {
      entity.setCloseAction(new DialogServerAction(onClose))
          .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Export.ToEMail")), onToEmail))
          .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Export.ToUSB")).setSkin(UISkins.BUTTON_BLUE), onToUSB));
    } else {
      entity
          .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Export.ToEMail")), onToEmail))
          .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")).setSkin(UISkins.BUTTON_BLUE), onClose));
    }
    return entity;
  }

  /**
   * One blue Thanks button, with the caption and description taken straight from the caller.
   */
  public static SimpleDialogEntity successFileSavedToUSB(String caption, String description, Runnable onAction) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.SUCCESSFUL)
        .setImage(DialogImage.OK)
        .setCaption(caption)
        .setDescription(description))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE), onAction));
  }

  /**
   * Caption-only alert from the Export.EmptyProducts key; its GotIt button runs onRepeat.
   */
  public static SimpleDialogEntity alertEmptyProducts(Runnable onRepeat) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setCaption(V.L("Export.EmptyProducts")))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onRepeat));
  }

  /**
   * Generic variant with the BAD image and a caller-supplied description.
   */
  public static SimpleDialogEntity alertFileNotSaved(String title, String description, Runnable onRepeat) {
    return getSimpleLogSavedDialog(title, description, DialogImage.BAD, onRepeat);
  }

  /**
   * USB variant: it passes a null description and the USB_STORAGE_WHITE image.
   */
  public static SimpleDialogEntity alertFileNotSavedToUSB(String title, Runnable onRepeat) {
    return getSimpleLogSavedDialog(title, null, DialogImage.USB_STORAGE_WHITE, onRepeat);
  }

  /**
   * Shared builder for both not-saved alerts. It sets image, caption and description as given,
   * plus one GotIt button running onRepeat.
   */
  private static SimpleDialogEntity getSimpleLogSavedDialog(String title, String description, DialogImage image, Runnable onRepeat) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(image)
        .setCaption(title)
        .setDescription(description))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onRepeat));
  }
}
