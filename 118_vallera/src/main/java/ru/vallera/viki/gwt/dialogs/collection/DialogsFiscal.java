/*
 * Static factories that build SimpleDialogEntity objects for printer errors, receipt-registration
 * failures and printer-ready notices. Each method fills a SimpleDialogInfo with an image, an
 * optional style and texts, wraps it in a SimpleDialogEntity and attaches up to two
 * DialogServerAction buttons, each pairing a DialogActionInfo label with a caller-supplied
 * Runnable. No state is kept between calls. alertFiscalNotConnected and alertFiscalError share the
 * layout of getFiscalAlertDialog, and the out-of-paper and shift dialogs hand their texts to
 * DialogsCommons.getSimplePrinterErrorDialog.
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

public class DialogsFiscal {
	public static SimpleDialogEntity alertFiscalOutOfPaper(Runnable onRepeat) {
		return DialogsCommons.getSimplePrinterErrorDialog(V.L("Devices.Printer.PaperIsOver"), V.L("Devices.Printer.FillPaper"), V.L("Common.Buttons.Repeat"), onRepeat);
	}

	/**
	 * onRepeat is forwarded together with the label from key "Common.Buttons.GotIt", not the
	 * Repeat key that alertFiscalOutOfPaper uses.
	 */
	public static SimpleDialogEntity alertFiscalShiftIsOver(Runnable onRepeat) {
		return DialogsCommons.getSimplePrinterErrorDialog(V.L("Dialogs.Error"), V.L("Forbidden.CloseShiftToSyncTime"), V.L("Common.Buttons.GotIt"), onRepeat);
	}

	public static SimpleDialogEntity alertFiscalNotConnected(Runnable onReload, Runnable onReturn, boolean standalone) {
		// A bare key is passed here because getFiscalAlertDialog runs the caption through V.L
		// itself, while the empty string is set as the description unchanged.
		return getFiscalAlertDialog("Devices.Printer.PrinterIsNotConnected", "", onReload, onReturn, standalone);
	}

	public static SimpleDialogEntity alertSimpleFiscalError(String errorMessage, String actionButtonTitle, Runnable onAction) {
		// errorMessage and actionButtonTitle are used as given, without V.L, and the single left
		// button runs onAction.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setCaption(V.L("Devices.Printer.ErrorWithPrinter"))
				.setDescription(errorMessage))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(actionButtonTitle), onAction));
	}

	public static SimpleDialogEntity alertFiscalError(String errorMessage, Runnable onReload, Runnable onReturn, boolean standalone) {
		return getFiscalAlertDialog("Devices.Printer.ErrorWithPrinter", errorMessage, onReload, onReturn, standalone);
	}

	// Only the repeat button is shown; there is no cancel option
	public static SimpleDialogEntity alertPurchaseRegistrationError(String errorMessage, Runnable onRepeat) {
		return alertPurchaseRegistrationError(errorMessage, null, onRepeat);
	}

	public static SimpleDialogEntity alertPurchaseDefer(String errorMessage, Runnable onGotIt, Runnable onRepeat) {
		// Each button is added only when its callback is non-null, so passing null for both gives
		// a dialog with no left or right action.
		SimpleDialogEntity d = new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.BAD)
				.setCaption(V.L("Purchase.Defer.PrintError"))
				.setDescription(errorMessage));
		if (onGotIt != null) {
			d.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
		}
		if (onRepeat != null) {
			d.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onRepeat));
		}

		return d;
	}

	/**
	 * Repeat sits on the left and the blue CancelReceipt button on the right, the reverse of
	 * alertEgaisSendPurchaseError. A null callback drops its button, which is how the two-argument
	 * overload leaves cancel out.
	 */
	public static SimpleDialogEntity alertPurchaseRegistrationError(String errorMessage, Runnable onCloseCancel, Runnable onRepeat) {
		SimpleDialogEntity d = new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setCaption(V.L("Purchase.ErrorOnPurchaseRegistration"))
				.setDescription(errorMessage));
		if (onRepeat != null) {
			d.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onRepeat));
		}
		if (onCloseCancel != null) {
			d.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.CancelReceipt")).setSkin(UISkins.BUTTON_BLUE), onCloseCancel));
		}

		return d;
	}

	public static SimpleDialogEntity alertEgaisSendPurchaseError(String errorMessage, Runnable onCloseCancel, Runnable onRepeat) {
		SimpleDialogEntity d = new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.ALCO).setCaption(V.L("EGAIS_SEND_ERROR"))
				.setDescription(errorMessage));
		if (onCloseCancel != null) {
			d.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.CancelReceipt")), onCloseCancel));
		}

		if (onRepeat != null) {
			d.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onRepeat));
		}
		return d;
	}

	public static SimpleDialogEntity alertCynelinStartKeyRequired(String caption, String info, String scanCaption, Runnable onGotit, Runnable onScan) {
		// caption, info and scanCaption are used as given; only the GotIt label goes through V.L.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.CYNELIN_KEY).setCaption(caption).setInformation(info))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotit))
				.setRightAction(new DialogServerAction(new DialogActionInfo(scanCaption).setSkin(UISkins.BUTTON_BLUE), onScan));
	}

	public static SimpleDialogEntity alertCurrentFNReport(String caption, Runnable onGotIt) {
		// The caption argument becomes the description, while the information line is a fixed
		// literal not passed through V.L.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.ALERT)
				.setImage(DialogImage.PRINTER).setInformation("Ошибка печати документа").setDescription(caption)
				).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity successFiscalIsConnected(Runnable onAction) {
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.PRINTER).setCaption(V.L("Devices.Printer.PrinterIsReady")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")), onAction));
	}

	public static SimpleDialogEntity getFiscalAlertDialog(String caption, String description, Runnable onReload, Runnable onReturn, boolean standalone) {
		// caption is a key run through V.L, whereas description is used unchanged, so callers pass
		// a key for one and ready text for the other. Example: with standalone true the left
		// button is labelled from "Common.Buttons.SoftRestart", and with false from
		// "Common.Buttons.Restart". onReload is bound to that button either way, and onReturn to
		// Repeat on the right.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setCaption(V.L(caption)).setDescription(description))
				.setLeftAction(new DialogServerAction(
						new DialogActionInfo(standalone ? V.L("Common.Buttons.SoftRestart") : V.L("Common.Buttons.Restart")), onReload))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")), onReturn));
	}

	public static SimpleDialogEntity alertOperationLocked(String caption, String info, Runnable onAction) {
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setStyle(DialogStyle.WARNING).setCaption(caption).setInformation(info))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onAction));
	}
}
