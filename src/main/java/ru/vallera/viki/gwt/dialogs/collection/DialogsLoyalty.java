package ru.vallera.viki.gwt.dialogs.collection;

import java.awt.image.BufferedImage;

import ru.vallera.viki.gwt.core.client.dto.DialogStyle;
import ru.vallera.viki.gwt.entities.dialog.simple.SimpleDialogEntity;
import ru.vallera.viki.lang.V;

/**
 * Dialogs of the external loyalty programs; each shows the picture of its program.
 */
public class DialogsLoyalty {

	public static SimpleDialogEntity confirmStopLoyaltyProgram(BufferedImage image, String programName, Runnable onStop) {
		return DialogsCommons.getSimpleDialog(DialogStyle.WARNING, null, image, V.L("Settings.ExternalLoyalty.StopConfirm", programName), null,
				V.L("Common.Buttons.Cancel"), () -> {
				}, V.L("Settings.ExternalLoyalty.Stop"), onStop);
	}

	public static SimpleDialogEntity getErrorSkipOrRepeat(BufferedImage image, String caption, String description, Runnable onSkip, Runnable onRepeat) {
		return DialogsCommons.getSimpleDialog(DialogStyle.ALERT, null, image, caption, description,
				V.L("Common.Buttons.Skip"), onSkip, V.L("Common.Buttons.Repeat"), onRepeat);
	}

	/**
	 * No loyalty program is active; without onAdd there is no button to add one.
	 */
	public static SimpleDialogEntity warnNoActiveLoyalty(BufferedImage image, String description, Runnable onAdd) {
		return DialogsCommons.getSimpleDialog(DialogStyle.WARNING, null, image, V.L("Purchase.ExternalLoyalty.NoActiveLoyaltyProgram"), description,
				V.L("Common.Buttons.GotIt"), () -> {
				}, V.L("Common.Buttons.Add"), onAdd);
	}
}
