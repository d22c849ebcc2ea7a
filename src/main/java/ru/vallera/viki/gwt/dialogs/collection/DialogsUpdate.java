/*
 * Builds the dialogs shown around a program update: connection and update errors, the no-updates
 * and no-free-updates notices, and the finished-update prompt. All but the finished-update one go
 * through DialogsCommons.getSimpleDialog with an update picture and no BufferedImage of their own.
 * Captions come from the caller, and the fixed button labels are looked up through V.L keys. The
 * finished-update dialog is built directly, so its one button gets the blue skin and a label the
 * caller chooses.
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

/**
 * Dialogs of the program update.
 */
public class DialogsUpdate {

	/**
	 * Passes null as onRepeat to the four-argument form, so only the close side of the dialog gets
	 * an action.
	 */
	public static SimpleDialogEntity alertConnectionError(String caption, String description, Runnable onClose) {
		return alertConnectionError(caption, description, onClose, null);
	}

	/**
	 * The update server could not be reached; without onRepeat there is only the close button.
	 */
	public static SimpleDialogEntity alertConnectionError(String caption, String description, Runnable onClose, Runnable onRepeat) {
		// Close sits on the left and Repeat on the right. The null third argument is the
		// BufferedImage slot, so the UPDATE_BAD picture is the only image.
		return DialogsCommons.getSimpleDialog(DialogStyle.ALERT, DialogImage.UPDATE_BAD, null, caption, description,
				V.L("Common.Buttons.Close"), onClose, V.L("Common.Buttons.Repeat"), onRepeat);
	}

	/**
	 * Both right-button arguments are null, so the single Got it button closes the error.
	 */
	public static SimpleDialogEntity alertUpdateError(String caption, String description, Runnable onClose) {
		return DialogsCommons.getSimpleDialog(DialogStyle.ALERT, DialogImage.UPDATE_BAD, null, caption, description,
				V.L("Common.Buttons.GotIt"), onClose, null, null);
	}

	/**
	 * Same UPDATE_BAD alert as the connection error, but the left button skips instead of closing,
	 * so the caller can go on without the update or try it again.
	 */
	public static SimpleDialogEntity alertUpdateErrorRepeat(String caption, String description, Runnable onSkip, Runnable onRepeat) {
		return DialogsCommons.getSimpleDialog(DialogStyle.ALERT, DialogImage.UPDATE_BAD, null, caption, description,
				V.L("Common.Buttons.Skip"), onSkip, V.L("Common.Buttons.Repeat"), onRepeat);
	}

	/**
	 * Updates exist, but the licence gives none of them for free.
	 */
	public static SimpleDialogEntity infoNoFreeUpdates(String caption, String description, Runnable onClose) {
		// WARNING style with the plain UPDATE picture, placed between the ALERT error dialogs and
		// the SUCCESSFUL no-updates one.
		return DialogsCommons.getSimpleDialog(DialogStyle.WARNING, DialogImage.UPDATE, null, caption, description,
				V.L("Common.Buttons.GotIt"), onClose, null, null);
	}

	/**
	 * Caption only and no description, for a check that found nothing to install.
	 */
	public static SimpleDialogEntity infoNoUpdates(String caption, Runnable onClose) {
		return DialogsCommons.getSimpleDialog(DialogStyle.SUCCESSFUL, DialogImage.UPDATE_OK, null, caption, null,
				V.L("Common.Buttons.GotIt"), onClose, null, null);
	}

	/**
	 * onRestart is the action of the only button.
	 */
	public static SimpleDialogEntity updateComplete(String caption, String buttonCaption, Runnable onRestart) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.SUCCESSFUL)
				.setImage(DialogImage.UPDATE_OK)
				.setCaption(caption))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(buttonCaption).setSkin(UISkins.BUTTON_BLUE), onRestart));
	}
}
