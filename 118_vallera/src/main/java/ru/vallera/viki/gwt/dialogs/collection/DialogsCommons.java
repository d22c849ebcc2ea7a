/*
 * Static factories that build ready-to-show dialog entities, mostly SimpleDialogEntity. Each one
 * fills a SimpleDialogInfo through chained setters (style, image, caption, description,
 * information), wraps it in an entity and attaches left and right DialogServerAction buttons with
 * captions localized through V.L. The primary button is usually skinned BUTTON_BLUE. Many variants
 * delegate to getSimpleDialog, which supplies defaults for a missing style or icon and adds a
 * button only when both its caption and its action are given. Bitmaps and ZXing QR codes are
 * turned into base64 PNG data URIs. The class keeps no state.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import static ru.vallera.viki.gwt.core.client.dto.DialogImage.BAD;
import static ru.vallera.viki.gwt.core.client.dto.DialogImage.DEFER;
import static ru.vallera.viki.gwt.core.client.dto.DialogImage.OK;
import static ru.vallera.viki.gwt.core.client.dto.DialogStyle.ALERT;
import static ru.vallera.viki.gwt.core.client.dto.DialogStyle.SUCCESSFUL;
import static ru.vallera.viki.gwt.core.client.dto.DialogStyle.WARNING;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

import ru.vallera.viki.gwt.core.client.dto.ButtonSkin;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.ImageContent;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.core.client.tasks.ShowKeyboardTask;
import ru.vallera.viki.gwt.entities.dialog.InputValidator;
import ru.vallera.viki.gwt.entities.dialog.KeyboardAccumulator;
import ru.vallera.viki.gwt.entities.dialog.entry.keyboard.InputDialogEntity;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;
import ru.cynelin.start.StartProductInfo;
import ru.cynelin.utils.validators.Validators;

/**
 * Можно(нужно) добавлять методы, чтобы не было повторений
 */
public class DialogsCommons {

	public static SimpleDialogEntity alertSimple(String text, Runnable task) {
		// Fixes the style to ALERT and the caption to the localized error caption, so only the
		// text and the button action vary.
		return alertSimple(ALERT, V.L("Acceptance.Error.Caption"), text, task);
	}

	public static SimpleDialogEntity alertSimple(DialogStyle style, String caption, String text, Runnable task) {
		// The BAD image is set whatever style is passed, and the single left button always reads
		// GotIt.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(style)
				.setImage(BAD)
				.setCaption(caption)
				.setDescription(text))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), task));
	}

	public static SimpleDialogEntity alertUnableToRegisterToKabinet(String reason, String btnCaption, Runnable task ){
		// No style is set here, so the dialog keeps whatever SimpleDialogInfo holds by default,
		// and the caller chooses the button caption.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(BAD)
				.setCaption(V.L("Kabinet.Error.Register"))
				.setDescription(reason))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(btnCaption), task));
	}
	
	public static SimpleDialogEntity alertUnableToUnregisterFromKabinet(String reason, Runnable task){
		return new SimpleDialogEntity(new SimpleDialogInfo()
                .setImage(BAD)
                .setCaption(V.L("Kabinet.Error.Unregister"))
                .setDescription(reason))
                .setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), task));
	}

	public static SimpleDialogEntity successLogSavedOnServer( String id, Runnable task ){
		// The id appears twice: as the caption and, through V.L with id as an argument, inside the
		// information line.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(SUCCESSFUL)
				.setImage(OK)
				.setInformation(V.L("Log.Identifier", id))
				.setCaption(id)
				.setDescription(V.L("Log.LogSaved.RemoteDescription")))
				.setLeftAction(new DialogServerAction(
						new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE),
						task));
	}

	public static SimpleDialogEntity warnConfirmation(DialogImage image, String reject, String question, String description, Runnable confirm, Runnable reset) {
		SimpleDialogEntity result = new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(WARNING)
				.setImage(image)
				.setCaption(question)
				.setDescription(description));
		// The left Cancel button exists only when reset is non-null. The blue right button is
		// always added; it carries the caller's reject text and runs confirm.
		if ( reset != null )
			result.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), reset));
		result.setRightAction(new DialogServerAction(new DialogActionInfo(reject).setSkin(UISkins.BUTTON_BLUE),
				confirm));
		return result;
	}

	/**
	 * The check already holds as many marked goods as the settings allow: the message and one GotIt button.
	 */
	public static SimpleDialogEntity warnConfirmationForbiddenMarkedGoodsPurchase(String message, Runnable okAction) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(WARNING)
				.setImage(DialogImage.BARCODE_ALERT)
				.setCaption(message))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), okAction));
	}

	/**
	 * A payment system's settings failed their check: leave anyway (exit) or go back to the page (stay).
	 */
	public static SimpleDialogEntity paymentSystemWarning(BufferedImage image, String title, String message, Runnable exit, Runnable stay) {
		SimpleDialogInfo info = new SimpleDialogInfo()
				.setStyle(WARNING)
				.setCaption(title)
				.setDescription(message);
		// getImageContent returns null both for a null bitmap and when PNG encoding fails; in
		// either case the stock INTERNET_BANKING icon is shown instead.
		ImageContent content = getImageContent(image);
		if (content != null) {
			info.setImageContent(content);
		} else {
			info.setImage(DialogImage.INTERNET_BANKING);
		}
		return new SimpleDialogEntity(info)
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Exit")), exit))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Back")).setSkin(UISkins.BUTTON_BLUE), stay));
	}

	public static SimpleDialogEntity deleteInternetBankingConfirmation(ImageContent image, String reject, String question, String description, Runnable confirm, Runnable reset) {
		/*
		Удалить Интернет-банкинг
		*/
		SimpleDialogInfo info = new SimpleDialogInfo()
				.setStyle(WARNING)
				.setCaption(question)
				.setDescription(description);
		// This method takes an already encoded ImageContent and applies the same fallback to the
		// INTERNET_BANKING icon when it is null.
		if ( image != null ){
			info.setImageContent(image);
		} else {
			info.setImage(DialogImage.INTERNET_BANKING);
		}
		return new SimpleDialogEntity(info)
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), reset))
				.setRightAction(new DialogServerAction(new DialogActionInfo(reject).setSkin(UISkins.BUTTON_BLUE), confirm));
	}

	public static SimpleDialogEntity warnConfirmDateTimeIsCorrect(String date, Runnable confirm, Runnable cancel) {
		// The date string becomes the caption, and the description is a fixed literal not passed
		// through V.L. The right SetUp button is skinned red rather than blue.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(WARNING)
				.setImage(BAD)
				.setDescription("На\u00a0кассе\u00a0будет установлено\u00a0время")
				.setCaption(date))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.SetUp"))
						.setSkin(UISkins.BUTTON_RED), confirm))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), cancel));
	}

	public static SimpleDialogEntity successRestartNeeded( String caption, Runnable restart, Runnable cancel ){
		SimpleDialogEntity result = new SimpleDialogEntity(new SimpleDialogInfo().
				setStyle(SUCCESSFUL).
				setImage(OK).
				setCaption(caption).
				setDescription(V.L("Common.Alerts.NeedRestartToApplyChanges")));
		// The NotNow button is attached only when cancel is non-null. The blue SoftRestart button,
		// which runs restart, is always present.
		if( cancel != null )
			result.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.NotNow")), cancel));
		result.setRightAction(new DialogServerAction(
				new DialogActionInfo(V.L("Common.Buttons.SoftRestart")).setSkin(UISkins.BUTTON_BLUE),
				restart));
		return result;
	}

	public static SimpleDialogEntity simpleSuccessfulDialog(String caption, String description, Runnable closeTask) {
		return getSimpleSuccessfulDialog(caption, description, V.L("Common.Buttons.Thanks"), closeTask);
	}

	public static SimpleDialogEntity successfulDefer(String mess, long sum, DialogServerAction action) {
		// No caption or description is set: the message goes into information and the sum into
		// amount. The caller supplies the whole left action, including its caption and skin.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(SUCCESSFUL)
				.setImage(DEFER)
				.setInformation(mess)
				.setAmount(sum))
				.setLeftAction(action);
	}

	static SimpleDialogEntity getSimpleErrorDialog(String caption, String message, String button, Runnable task) {
		// Passes no bitmap and null for both right-side arguments, so getSimpleDialog adds only
		// the left button.
		return getSimpleDialog(ALERT, DialogImage.BAD, null, caption, message, button, task, null, null);
	}

	static SimpleDialogEntity getSimpleSuccessfulDialog(String caption, String message, String button, Runnable task) {
		return getSimpleDialog(SUCCESSFUL, DialogImage.OK, null, caption, message, button, task, null, null);
	}

	public static SimpleDialogEntity getFoolsDayDialog(DialogImage image, String caption, String message, String button, Runnable task) {
		// Like getSimpleSuccessfulDialog, but the caller chooses the icon, while the style stays
		// SUCCESSFUL.
		return getSimpleDialog(SUCCESSFUL, image, null, caption, message, button, task, null, null);
	}

	/**
	 * Диалог с необязательным изображением; кнопка добавляется, только если заданы и подпись, и действие
	 */
	public static SimpleDialogEntity getSimpleDialog(DialogStyle style, DialogImage icon, BufferedImage bufImage, String caption, String message, String leftCaption, Runnable left, String rightCaption, Runnable right) {
		ImageContent image = null;
		// The PNG is always declared 250 by 250 whatever the bitmap's real size, unlike
		// getImageContent. If encoding throws, image stays null and the dialog is built without
		// image content.
		if ( bufImage != null ){
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				ImageIO.write(bufImage, "png", baos);
				byte[] img = baos.toByteArray();
				image = new ImageContent("data:image/png;base64," + Base64.getEncoder().encodeToString(img), 250, 250);
			} catch (Exception e) {}
		}
		SimpleDialogEntity entity = new SimpleDialogEntity(new SimpleDialogInfo()
					.setStyle(ObjectUtils.defaultIfNull(style, ALERT))
					.setImage(ObjectUtils.defaultIfNull(icon, DialogImage.NONE))
					.setImageContent(image)
					.setCaption(caption)
					.setDescription(message));
		// Only the right button gets the blue skin; the left keeps the default skin. Callers pass
		// null for the right caption and action to get a single-button dialog.
		if (ObjectUtils.allNotNull(leftCaption, left))
			entity.setLeftAction(new DialogServerAction(new DialogActionInfo(leftCaption), left));
		if (ObjectUtils.allNotNull(rightCaption, right))
			entity.setRightAction(new DialogServerAction(new DialogActionInfo(rightCaption).setSkin(UISkins.BUTTON_BLUE), right));
		return entity;
	}

	public static SimpleDialogEntity getSimplePrinterErrorDialog(String caption, String message, String button, Runnable task) {
		// getSimplePrinterErrorDialog and getSimplePrinterDialog differ only in style, ALERT
		// versus WARNING; both show the PRINTER image and one left button.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER)
				.setStyle(ALERT)
				.setCaption(caption)
				.setDescription(message)).setLeftAction(new DialogServerAction(new DialogActionInfo(button), task));
	}

	public static SimpleDialogEntity getSimplePrinterDialog(String caption, String message, String button, Runnable task) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER)
				.setStyle(WARNING)
				.setCaption(caption)
				.setDescription(message)).setLeftAction(new DialogServerAction(new DialogActionInfo(button), task));
	}

	public static SimpleDialogEntity getErrorGotItBad(String question, Runnable task) {
		// Passes an empty description, not null, to the three-argument overload.
		return getErrorGotItBad(question, "", task);
	}

	public static SimpleDialogEntity getErrorGotItBad(String question, String description, Runnable task) {
		return getSimpleErrorDialog(question, description, V.L("Common.Buttons.GotIt"), task);
	}

	public static SimpleDialogEntity getErrorGotItBad(DialogImage image, String caption, String information, String description, Runnable task) {
		SimpleDialogEntity entity = getSimpleDialog(ALERT, image, null, caption, description, V.L("Common.Buttons.GotIt"), task, null, null);
		// Information is set after building because getSimpleDialog has no parameter for it.
		entity.getInfo().setInformation(information);
		return entity;
	}

	public static SimpleDialogEntity getErrorGotItOrSkip(String question, String description, Runnable task, Runnable alternate) {
		// The left Skip button is set in every case and runs alternate.
		SimpleDialogEntity result = new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(BAD)
				.setCaption(question)
				.setDescription(description)).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Skip")), alternate));
        // The WARNING style and the blue right GotIt button, which runs task, are added only when
        // alternate is non-null; otherwise only the left Skip action is set.
        if ( alternate != null ){
            result.getInfo().setStyle(DialogStyle.WARNING);
            result.setRightAction(new DialogServerAction(
                            new DialogActionInfo(V.L("Common.Buttons.GotIt")).setSkin(UISkins.BUTTON_BLUE),
                            task));
        }
		return result;
	}

	public static SimpleDialogEntity getOkThanks(String question, Runnable task) {
		// This overload puts the text into information and sets no caption; the three-argument
		// overload below sets caption and description instead.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(SUCCESSFUL)
				.setImage(OK)
				.setInformation(question))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE), task));
	}

	public static SimpleDialogEntity getOkThanks(String caption, String description, Runnable task) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(SUCCESSFUL)
				.setImage(OK)
				.setCaption(caption)
				.setDescription(description))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE), task));
	}

    /**
     * Сам диалог показа инструкции на qr коде и кнопками
     *
     * @param closeAction   действие по дефолту==кнопка ок
	 * @param move		    действие на экран для скачивания инструкции
     * @param instructionLink  ссылка на инструкцию
     */
	public static SimpleDialogEntity getInstructionsDialog( Runnable closeAction, Runnable move, String instructionLink) {
		// The QR code encodes instructionLink at 350 by 350. generateQRCodeImage returns null if
		// encoding fails, in which case the dialog carries no image content.
		SimpleDialogEntity entity = new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(SUCCESSFUL)
				.setImageContent(generateQRCodeImage(instructionLink))
				.setInformation(V.L("Menu.Instructions.Dialog")));
		// The Thanks button is blue by default. In standalone mode the right Open button takes the
		// blue skin and Thanks turns white, so only one button is blue at a time.
		ButtonSkin skin = UISkins.BUTTON_BLUE;
		if( StartProductInfo.getInstance().isStandalone() ){
			entity.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Open")).
					setSkin(UISkins.BUTTON_BLUE),
					move));
			skin = UISkins.BUTTON_WHITE;
		}
		return entity.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks"))
				.setSkin(skin),
				closeAction));

	}

	/**
	 * A bitmap as a PNG data URI in its own size; null when there is no image or it cannot be encoded.
	 */
	public static ImageContent getImageContent(BufferedImage bufImage) {
		if (bufImage == null) {
			return null;
		}
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ImageIO.write(bufImage, "png", baos);
			// Width and height come from the bitmap itself; for example, a 120 by 80 image yields
			// an ImageContent declared 120 by 80.
			return new ImageContent("data:image/png;base64," + Base64.getEncoder().encodeToString(baos.toByteArray()), bufImage.getWidth(), bufImage.getHeight());
		} catch (Exception e) {
			return null;
		}
	}

	static ImageContent generateQRCodeImage(String barcodeText) {
		// Delegates with the fixed 350 by 350 size used by getInstructionsDialog.
		return generateQRCodeImage(barcodeText, 350, 350);
	}
	/**
	 * Prefixed with "data:", this gives the same data URI header that getImageContent and
	 * getSimpleDialog write.
	 */
	private static final String contentType = "image/png;base64,";
	private static ImageContent generateQRCodeImage(String barcodeText, int width, int height) {
		try {
			QRCodeWriter barcodeWriter = new QRCodeWriter();
			// Any exception thrown while encoding or writing the PNG is caught below, and the
			// method returns null.
			BitMatrix bitMatrix = barcodeWriter.encode(barcodeText, BarcodeFormat.QR_CODE, width, height);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(bitMatrix, "PNG", bos);
			return new ImageContent("data:" + contentType + Base64.getEncoder().encodeToString(bos.toByteArray()), width, height);
		} catch (Exception e) {
			return null;
		}
	}

	public static InputDialogEntity inputBarcode(String caption, Integer numOfSymbols, Consumer<String> onChange, String initialBarCode, Runnable onClose){
		// The accumulator reports every change of the typed text to onChange.
		KeyboardAccumulator inputValidator = new KeyboardAccumulator(null, onChange);
		// When a symbol count is given, input is limited to that many characters and restricted by
		// the integer keyboard task's validator. With null, neither limit applies.
		if (numOfSymbols != null) {
			inputValidator.setMaxLength(numOfSymbols);
			inputValidator.setInputValidator(InputValidator.of(ShowKeyboardTask.integerTask()));
		}
		// The acceptance check rejects blank text in every case. With numOfSymbols null, any
		// non-blank text passes, such as "ABC". Otherwise the text must pass one of the EAN-13,
		// EAN-8 or UPC-12 checks; the count itself is not compared here, since the accumulator
		// already caps the length.
		InputDialogEntity entity = DialogsSettings.getBaseSettingsDialog(caption, initialBarCode, inputValidator, str -> {
			if (StringUtils.isBlank(str)) {
				return false;
			} else {
				if ( numOfSymbols == null ) return true;
				return Validators.isEAN13correct(str) || Validators.isEAN8correct(str) || Validators.isUPC12correct(str);
			}
		}, onClose);
		// Both the cancel and confirm actions get setEntityKiller(false) after the dialog is
		// built, overriding whatever getBaseSettingsDialog set on them.
		entity.getCancelAction().setEntityKiller(false);
		entity.getConfirmAction().setEntityKiller(false);
		return entity;
	}

	/**
	 * A marking code came from a keyboard-mode scanner. Go on with it or cancel; the check box
	 * "do not show again" is passed to hideWarning on both.
	 */
	public static SimpleDialogEntity getKeyboardScannerWarning(Consumer<Boolean> hideWarning, Runnable onContinue, Runnable onCancel) {
		// A one-element array lets the button lambdas refer to the entity that is still being
		// built. A plain local variable would not yet be assigned when the lambdas are created,
		// and lambdas may only capture effectively final locals. The lambdas run only on a click,
		// after entity[0] is set.
		SimpleDialogEntity[] entity = new SimpleDialogEntity[1];
		entity[0] = new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.SCAN)
				.setCaption(V.L("Settings.Scanner.KeyboardMode.Warning"))
				.setDescription(V.L("Settings.Scanner.KeyboardMode.Warning.Description"))
				.setCheckBoxText(V.L("Common.DontShowAgain")))
				.setLeftAction(new DialogServerAction(() -> {
					// The check box is read at click time and reported before the chosen action
					// runs; the right button below does the same.
					hideWarning.accept(entity[0].getCheckBox().get());
					onCancel.run();
				}, V.L("Common.Buttons.Cancel")))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_BLUE), () -> {
					hideWarning.accept(entity[0].getCheckBox().get());
					onContinue.run();
				}));
		return entity[0];
	}

	/**
	 * Error dialog whose left button closes and whose blue right button repeats.
	 */
	public static SimpleDialogEntity getSimpleErrorDialogAndRepeat(DialogImage image, String caption, String information,
			String message, String closeCaption, Runnable close, Runnable repeat) {
		// Through getSimpleDialog, close becomes the left button with the caller's caption and
		// repeat becomes the blue right Repeat button; each appears only if its action is
		// non-null.
		SimpleDialogEntity entity = getSimpleDialog(ALERT, image, null, caption, message, closeCaption, close,
				V.L("Common.Buttons.Repeat"), repeat);
		entity.getInfo().setInformation(information);
		return entity;
	}

	public static SimpleDialogEntity getSimpleErrorDialogAndRepeat(DialogImage image, String caption, String message,
			String closeCaption, Runnable close, Runnable repeat) {
		// Passes null information, so the information line stays null.
		return getSimpleErrorDialogAndRepeat(image, caption, null, message, closeCaption, close, repeat);
	}

	public static SimpleDialogEntity getSimpleErrorDialogAndRepeat(DialogImage image, String caption, String message,
			Runnable close, Runnable repeat) {
		// The close button defaults to the localized Cancel caption.
		return getSimpleErrorDialogAndRepeat(image, caption, message, V.L("Common.Buttons.Cancel"), close, repeat);
	}

	/**
	 * The local module of the marking system is not available: cancel (left) or fix (blue, right).
	 */
	public static SimpleDialogEntity alertNotAvailableCRPTLocalModule(DialogStyle style, String caption, String description,
			Runnable cancel, Runnable fix) {
		// The icon is always MARKED_CODES. The caller's style passes through getSimpleDialog,
		// which turns a null style into ALERT.
		return getSimpleDialog(style, DialogImage.MARKED_CODES, null, caption, description,
				V.L("Common.Buttons.Cancel"), cancel, V.L("Common.Buttons.Fix"), fix);
	}
}
