/*
 * Builds ready-made SimpleDialogEntity dialogs for document acceptance, marking-code scanning and
 * contact screens. Each static factory fills a SimpleDialogInfo (style, image, text fields) and
 * attaches one or two DialogServerAction buttons bound to the caller's Runnables, keeping no state
 * between calls. In most two-button dialogs the cancelling callback is on the left and the
 * proceeding one on the right with the BUTTON_BLUE skin. alertWithErrorAndSave and doAgain differ
 * from this.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

public class DialogsEdo {
  /**
   * Shared template for deleteDocument, clearConfirmation and declineTTN: a WARNING dialog with
   * the BAD image and the given information text. A Cancel button runs onClose, and a blue right
   * button labelled actionText runs action. actionText is used as the label exactly as passed, so
   * callers hand in the V.L result, not a key.
   */
  private static SimpleDialogEntity confirmation(String information, Runnable onClose, String actionText, Runnable action) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.WARNING)
        .setImage(DialogImage.BAD)
        .setInformation(information))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(actionText).setSkin(UISkins.BUTTON_BLUE), action));
  }

  public static SimpleDialogEntity deleteDocument(Runnable onClose, Runnable onDelete) {
    return confirmation(V.L("Edo.Delete"), onClose, V.L("Common.Buttons.Confirm"), onDelete);
  }

  public static SimpleDialogEntity clearConfirmation(Runnable onClose, Runnable onAccept) {
    return confirmation("Очистка списка отсканированных кодов\u00a0маркировки", onClose, V.L("Common.Buttons.Confirm"), onAccept);
  }

  /**
   * The parameter order is reversed (action first, onClose second). The helper still binds onClose
   * to Cancel and declineAction to Continue.
   */
  public static SimpleDialogEntity declineTTN(Runnable declineAction, Runnable onClose) {
    return confirmation(V.L("Edo.Acceptance.DeclineAction"), onClose, V.L("Common.Buttons.Continue"), declineAction);
  }

  /**
   * Single-button error dialog with no style set. The title fills the information field and the
   * only button, GotIt, runs action.
   */
  public static SimpleDialogEntity alertWithError(String title, String description, Runnable action) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.BAD)
        .setInformation(title)
        .setDescription(description))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), action));
  }

  /**
   * The title goes into the caption here, not the information field. The roles are swapped: the
   * blue left FormReport button runs onSave, and the plain right GotIt button runs onClose.
   */
  public static SimpleDialogEntity alertWithErrorAndSave(String title, String description, Runnable onSave, Runnable onClose) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.BAD)
        .setCaption(title)
        .setDescription(description))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.FormReport")).setSkin(UISkins.BUTTON_BLUE), onSave))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
  }

  /**
   * Only a fixed caption literal is shown, with the OK image under the WARNING style.
   */
  public static SimpleDialogEntity acceptProduct(Runnable onClose, Runnable acceptAction) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.WARNING)
        .setImage(DialogImage.OK)
        .setCaption("Подтверждение документа"))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_BLUE), acceptAction));
  }

  /**
   * Caller text becomes the information and a fixed literal becomes the description, with the
   * CAT_HALF_BAG image. The buttons match the other overload.
   */
  public static SimpleDialogEntity acceptProductWithoutCheck(String text, Runnable onClose, Runnable acceptAction) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.WARNING)
        .setImage(DialogImage.CAT_HALF_BAG)
        .setInformation(text)
        .setDescription("Вы уверены, что хотите принять этот документ?"))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_BLUE), acceptAction));
  }

  /**
   * Overload without caller text: a fixed literal is the only text, and the image is CAT.
   */
  public static SimpleDialogEntity acceptProductWithoutCheck(Runnable onClose, Runnable acceptAction) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.WARNING)
        .setImage(DialogImage.CAT)
        .setInformation("Вы уверены, что хотите принять документ без проверки?"))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_BLUE), acceptAction));
  }

  /**
   * This and the next three scan errors share the BARCODE_ALERT image, no style and one GotIt
   * button running onClose. They differ only in which text fields they fill.
   */
  public static SimpleDialogEntity scanUnavailable(Runnable onClose) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.BARCODE_ALERT)
        .setInformation(V.L("Edo.Acceptance.Error.ScanUnavailable"))
        .setDescription(V.L("Edo.Acceptance.Error.ScanUnavailable.Description")))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
  }

  public static SimpleDialogEntity wrongExcise(Runnable onClose) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.BARCODE_ALERT)
        .setInformation(V.L("Edo.Acceptance.Error.WrongBarcode"))
        .setCaption(V.L("Edo.Acceptance.Error.ScanProductBarcode")))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
  }

  /**
   * The caller's name becomes the information, with the fixed key message as caption.
   */
  public static SimpleDialogEntity exciseAlreadyScan(String name, Runnable onClose) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.BARCODE_ALERT)
        .setInformation(name)
        .setCaption(V.L("Edo.AddPosition.ExciseAlreadyScan")))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
  }

  public static SimpleDialogEntity notExistInTTN(Runnable onClose) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.BARCODE_ALERT)
        .setCaption("Ошибочный код маркировки")
        .setInformation(V.L("Edo.AddPosition.ExciseAbsentInTTN")))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
  }

  /**
   * Text-only WARNING confirmation with no image. It matches acceptContact except for the question
   * literal.
   */
  public static SimpleDialogEntity rejectContact(Runnable onClose, Runnable action) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.WARNING)
        .setInformation("Вы уверены, что хотите отклонить контакт?"))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_BLUE), action));
  }

  public static SimpleDialogEntity acceptContact(Runnable onClose, Runnable action) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.WARNING)
        .setInformation("Вы уверены, что хотите принять контакт?"))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_BLUE), action));
  }

  /**
   * The blue skin sits on the left Cancel button (onClose), while the right Confirm (action) stays
   * plain.
   */
  public static SimpleDialogEntity doAgain(String text, Runnable onClose, Runnable action) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setImage(DialogImage.TOBACCO)
        .setStyle(DialogStyle.WARNING)
        .setInformation(text))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")).setSkin(UISkins.BUTTON_BLUE), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")), action));
  }

  /**
   * Shares doAgain's style and TOBACCO image and adds message as description. Here the usual
   * layout returns: plain Cancel runs onClose and blue Repeat runs onRepeat.
   */
  public static SimpleDialogEntity alertDisaggregation(String title, String message, Runnable onClose, Runnable onRepeat) {
    return new SimpleDialogEntity(new SimpleDialogInfo()
        .setStyle(DialogStyle.WARNING)
        .setImage(DialogImage.TOBACCO)
        .setInformation(title)
        .setDescription(message))
        .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onClose))
        .setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE), onRepeat));
  }
}
