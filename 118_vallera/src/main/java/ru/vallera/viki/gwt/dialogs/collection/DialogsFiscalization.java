/*
 * Static factories for the dialogs of printer-settings flows: closing or clearing the FN archive,
 * technical reset, registration and re-registration, and shift re-registration warnings. Each
 * method configures a SimpleDialogInfo (style, image, caption, information, description and, in
 * one case, a checkbox), wraps it in a SimpleDialogEntity and binds caller Runnables to the left,
 * right or close DialogServerAction slots. No state is kept between calls; the returned entity is
 * the only product. Several warnings come as a warning and a confirmation pair with different
 * parameter orders. warningENVD alone wires a checkbox listener to another button.
 */
package ru.vallera.viki.gwt.dialogs.collection;

import java.util.function.Consumer;

import ru.vallera.utils.CSStringUtils;
import ru.vallera.viki.gwt.core.client.dto.DialogActionInfo;
import ru.vallera.viki.gwt.core.client.dto.DialogImage;
import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.core.client.dto.SimpleDialogInfo;
import ru.vallera.viki.gwt.core.client.dto.UISkins;
import ru.vallera.viki.gwt.entities.dialog.simple.DialogServerAction;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

public class DialogsFiscalization {
	public static SimpleDialogEntity successClosingFNWithSwitchOff(Runnable onDismiss) {
		// The only button, SwitchOff with the blue skin, runs onDismiss; both the caption and the
		// description come from keys run through V.L.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.FN)
				.setCaption(V.L("Settings.Printer.FNArchiveClosedSuccessfully"))
				.setDescription(V.L("Settings.Printer.FNArchiveSwitchOffCash")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.SwitchOff")).setSkin(UISkins.BUTTON_BLUE), onDismiss));
	}

	public static SimpleDialogEntity alertSimple(String caption, Runnable onGotIt) {
		// No image or style is set, only the caption as given and a GotIt button.
		return new SimpleDialogEntity(new SimpleDialogInfo().setCaption(caption))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity alertClosingFN(Runnable onGotIt, String info) {
		// Supplies the default caption from key "Settings.Printer.FNArchiveNotClosed" and forwards
		// info as the description.
		return alertClosingFN(onGotIt, V.L("Settings.Printer.FNArchiveNotClosed"), info);
	}

	public static SimpleDialogEntity alertClosingFN(Runnable onGotIt, String caption, String info) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING).setImage(DialogImage.FN).setCaption(caption).setDescription(info))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity alertSetTime(String error, Runnable onGotIt) {
		// The information line comes from a fixed key, and the caller's error text becomes the
		// description unchanged.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.ALERT).setImage(DialogImage.PRINTER).setInformation(V.L("Settings.Printer.SetTimeError")).setDescription(error))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity warnClosingFN(Runnable onCancel, Runnable onContinue) {
		// Parameters run (onCancel, onContinue), while warnClosingFNConfirm takes (onCloseFN,
		// onCancel). In both, cancel is the left button and the red action the right one, so
		// swapped arguments at a call site swap what the buttons do.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING).setImage(DialogImage.FN).setCaption(V.L("Settings.Printer.FNArchiveWillBeClosed")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_RED), onContinue));
	}

	public static SimpleDialogEntity warnClosingFNConfirm(Runnable onCloseFN, Runnable onCancel) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING).setImage(DialogImage.FN).setInformation(V.L("Settings.Printer.CloseFN.NeedTurnOff")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.CloseFN")).setSkin(UISkins.BUTTON_RED), onCloseFN));
	}

	public static SimpleDialogEntity connectVikiPrint(Runnable onCancel, Runnable onContinue) {
		// Both texts come from fixed keys; the caption key fills the information field, Cancel
		// sits left and the blue Connect button right.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING).setImage(DialogImage.PRINTER)
				.setInformation(V.L("Settings.Printer.Connect.Caption")).setDescription(V.L("Settings.Printer.Connect.Description")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Connect")).setSkin(UISkins.BUTTON_BLUE), onContinue));
	}

	public static SimpleDialogEntity warnClearFNArchive(Runnable onCancel, Runnable onContinue) {
		// Same shape as warnClosingFN, but the red right button is labelled from
		// "Common.Buttons.Continue".
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING).setImage(DialogImage.FN).setCaption(V.L("Settings.Printer.FNArchiveWillBeCleared")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_RED), onContinue));
	}

	public static SimpleDialogEntity alertArchiveIsClosed(Runnable onGotIt) {
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.FN)
				.setCaption(V.L("Settings.Printer.CloseFN.ArchiveClosed")).setDescription(V.L("Settings.Printer.CloseFN.NeedExchange")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity alertFNArchive(Runnable onGotIt) {
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.FN)
				.setCaption(V.L("Settings.Printer.FNArchiveClearUnsuccessful")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity alertTechReset(Runnable onGotIt) {
		// The single GotIt button is set as the right action, as in alertFNCloseReportNotSent,
		// rather than the left slot used by the other one-button dialogs here.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER)
				.setCaption(V.L("Settings.Printer.TechReset.NotFinished")))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity warnTechReset(Runnable onCancel, Runnable onContinue) {
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setStyle(DialogStyle.WARNING)
				.setInformation(V.L("Settings.Printer.KKTReset")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Execute")).setSkin(UISkins.BUTTON_RED), onContinue));
	}

	public static SimpleDialogEntity warnTechResetConfirm(Runnable onReset, Runnable onCancel) {
		// As in warnClosingFNConfirm, the confirming callback comes first in the parameter list
		// but is bound to the red right button. warnClearSettingConfirm keeps the same order under
		// a different information key.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setStyle(DialogStyle.WARNING)
				.setInformation(V.L("Settings.Printer.KKTReset.Confirmation")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_RED), onReset));
	}

	public static SimpleDialogEntity warnClearSettingConfirm(Runnable onReset, Runnable onCancel) {
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setStyle(DialogStyle.WARNING)
				.setInformation(V.L("Settings.Printer.TechReset.Confirmation")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_RED), onReset));
	}

	public static SimpleDialogEntity alertRegistration(Runnable onGotIt, String reason, boolean reregistration) {
		// reregistration only picks the caption key: true gives
		// "Settings.Printer.ReRegistrationUnsuccessful", false gives
		// "Settings.Printer.RegistrationUnsuccessful". reason becomes the description as given.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER).setCaption(reregistration ? V.L("Settings.Printer.ReRegistrationUnsuccessful") : V.L("Settings.Printer.RegistrationUnsuccessful"))
				.setDescription(reason)
				).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity successRegistration(Runnable onThankYou, boolean reregistration) {
		// Same caption choice as alertRegistration but with the Successful keys, plus the
		// successful style and a blue Thanks button.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER).setStyle(DialogStyle.SUCCESSFUL).setCaption(reregistration ? V.L("Settings.Printer.ReRegistrationSuccessful") : V.L("Settings.Printer.RegistrationSuccessful"))
				).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Thanks")).setSkin(UISkins.BUTTON_BLUE),onThankYou));
	}

	public static SimpleDialogEntity successNeedRestartDialog(String caption, Runnable onContinue) {
		// The caption argument goes into the information field, not the caption.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.PRINTER).setStyle(DialogStyle.SUCCESSFUL).setInformation(caption))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_BLUE), onContinue));
	}

	public static SimpleDialogEntity successTechResetWithSwitchOff(Runnable onSwitchOff) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER).setStyle(DialogStyle.SUCCESSFUL).setInformation(V.L("Settings.Printer.TechReset.Finished"))
				.setDescription(V.L("Settings.Printer.TechResetSwitchOff")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.SwitchOff")).setSkin(UISkins.BUTTON_BLUE), onSwitchOff));
	}

	public static SimpleDialogEntity warnKabinetRegistration(boolean isFiscalMode, Runnable onContinue, Runnable onClose) {
		// isFiscalMode picks the information key: the ChangeParameters key when true, the
		// Registration key when false. There is no left button; Continue sits right, and onClose
		// is bound to the close action through a DialogActionInfo built with no label.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.FN).setStyle(DialogStyle.WARNING)
				.setInformation(isFiscalMode
						? V.L("Settings.KKT.ChangeParameters.Information")
						: V.L("Settings.KKT.Registration.Information"))
				.setDescription(V.L("Settings.KKT.Registration.Description"))
				).setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")), onContinue))
				.setCloseAction(new DialogServerAction(new DialogActionInfo(), onClose));
	}

	public static SimpleDialogEntity warnRegistration(String caption, String description, Runnable onConfirm, Runnable onCancel) {
		// Here the red Confirm button is on the left and Cancel on the right, the reverse of the
		// other confirmation dialogs in this class. description is placed in the information
		// field.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER).setStyle(DialogStyle.WARNING)
				.setCaption(caption).setInformation(description))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Confirm")).setSkin(UISkins.BUTTON_RED), onConfirm))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel));
	}

	public static SimpleDialogEntity alertHasNotSentDocuments(long documentsCount, Runnable onCancel, Runnable onContinue) {
		// documentsCount is passed to CSStringUtils.declension with the hint key and three form
		// keys, the last two both "Settings.KKT.Alert.UnsentDocuments.Many", and the result is the
		// description. The Repeat button runs onContinue and is built with an extra false
		// argument, as in alertFnAlreadyExpired.
		return new SimpleDialogEntity(new SimpleDialogInfo().setImage(DialogImage.FN)
				.setCaption(V.L("Settings.KKT.Alert.HasUnsentDocuments"))
				.setDescription(CSStringUtils.declension(V.L("Settings.KKT.Alert.UnsentDocumentsHint"), documentsCount, V.L("Settings.KKT.Alert.UnsentDocuments.One"), V.L("Settings.KKT.Alert.UnsentDocuments.Many"), V.L("Settings.KKT.Alert.UnsentDocuments.Many"))))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Repeat")).setSkin(UISkins.BUTTON_BLUE), onContinue, false));
	}

	public static SimpleDialogEntity alertFnAlreadyExpired(String title, String description, Runnable onCancel, Runnable onContinue) {
		// title fills the information line and description the description, both used as given.
		return new SimpleDialogEntity(new SimpleDialogInfo().setStyle(DialogStyle.WARNING).setImage(DialogImage.FN)
				.setInformation(title).setDescription(description))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Execute")).setSkin(UISkins.BUTTON_BLUE), onContinue, false));
	}

	public static SimpleDialogEntity alertFNCloseReportNotSent(Runnable onGotIt) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.FN).setCaption("Отчет о\u00a0закрытии\u00a0ФН не\u00a0отправлен")
				.setDescription("Дождитесь отправки отчета в\u00a0ОФД и\u00a0повторите операцию позже"))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onGotIt));
	}

	public static SimpleDialogEntity warningENVD(String description, Consumer<Boolean> onSkipChange, Runnable onCancel, Runnable onContinue) {
		SimpleDialogEntity result = new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER).setStyle(DialogStyle.WARNING)
				.setCaption(V.L("Shifts.Reregistration.Attention"))
				.setInformation(description)
				.setCheckBoxText(V.L("Shifts.Reregistration.SkipWarning"))
				).setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel));

		// Continue is kept in a local variable rather than chained, so the checkbox listener below
		// can reach it after the entity is built.
		DialogServerAction right = new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Continue")).setSkin(UISkins.BUTTON_BLUE), onContinue);
		result.setRightAction(right);
		// Each checkbox change shows the Continue button only while the box is checked (b true)
		// and passes the same value to onSkipChange, so onSkipChange must be non-null by the time
		// the box is toggled.
		result.getCheckBox().setServerListener((b) -> {
			right.setVisible(b);
			onSkipChange.accept(b);
		});

		return result;
	}

	public static SimpleDialogEntity warningCipherInternet(String description, Runnable onCancel) {
		// Only a left Cancel action is attached, and description fills the information field.
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setImage(DialogImage.PRINTER).setStyle(DialogStyle.WARNING)
				.setCaption(V.L("Shifts.Reregistration.Attention"))
				.setInformation(description))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel));
	}
}
