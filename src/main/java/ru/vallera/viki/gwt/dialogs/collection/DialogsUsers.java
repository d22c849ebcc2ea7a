/*
 * Builds the dialogs of the users settings: an error alert with one Got it button, and a delete
 * confirmation with Cancel on the left and a red Delete on the right. All texts come from V.L
 * keys, except the error message, which the caller passes.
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
 * Dialogs of the users settings.
 */
public class DialogsUsers {

	/**
	 * An operation on a user failed; closing only closes the dialog.
	 */
	public static SimpleDialogEntity alertUser(String message) {
		// Passes null as onClose, so the button carries no callback of its own.
		return alertUser(message, null);
	}

	/**
	 * The caption is fixed to the users error text, and the caller's message becomes the
	 * description.
	 */
	public static SimpleDialogEntity alertUser(String message, Runnable onClose) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.ALERT)
				.setImage(DialogImage.BAD)
				.setCaption(V.L("Settings.Users.Error"))
				.setDescription(message))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.GotIt")), onClose));
	}

	/**
	 * Delete gets the red skin and Cancel the default one. The caption alone asks for
	 * confirmation; there is no description.
	 */
	public static SimpleDialogEntity warnConfirmDeleteUser(Runnable onCancel, Runnable onDelete) {
		return new SimpleDialogEntity(new SimpleDialogInfo()
				.setStyle(DialogStyle.WARNING)
				.setImage(DialogImage.DELETE_USER)
				.setCaption(V.L("Settings.Users.DeleteConfirm")))
				.setLeftAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Cancel")), onCancel))
				.setRightAction(new DialogServerAction(new DialogActionInfo(V.L("Common.Buttons.Delete")).setSkin(UISkins.BUTTON_RED), onDelete));
	}
}
